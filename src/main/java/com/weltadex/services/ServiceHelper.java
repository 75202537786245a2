/*
 * Holds the list of services from ActAPI and the selected service, persisted under one preference
 * key. Construction registers the newest instance for getInstance and runs updateServiceArray,
 * which restores the saved choice. setCurrentService sends a choice to ActAPI and saves it. "Off",
 * "General" and "Streaming Off" all count as the default: "Off" is the form stored and sent, and
 * "Streaming Off" is the form displayed.
 */
package com.weltadex.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;

import java.util.Arrays;

public class ServiceHelper {
    private static final String DEFAULT_SERVICE_LABEL = "Streaming Off";
    private static final String DEFAULT_SERVICE_NAME = "General";
    private static final String DEFAULT_SERVICE_NAME_ALT = "Off";
    private static final String PREF_SELECTED_SERVICE = "pref_selected_service";
    private static final String TAG = "ServicesHelper";
    private static SharedPreferences appSharedPrefs;
    private static String currentService;
    static ServiceHelper serviceHlper;
    private static String[] servicesList;

    public ServiceHelper(Context context, String appToken) {
        serviceHlper = this;
        appSharedPrefs = context.getSharedPreferences(appToken, Context.MODE_PRIVATE);
        updateServiceArray();
    }

    /**
     * Returns null until a ServiceHelper has been constructed, and after that the most recently
     * constructed one.
     */
    public static ServiceHelper getInstance() {
        return serviceHlper;
    }

    public String getCurrentService() {
        if (isDefaultService(currentService)) {
            return DEFAULT_SERVICE_LABEL;
        }
        return currentService;
    }

    public String[] getServicesArray() {
        if (servicesList == null) {
            servicesList = new String[0];
        }
        return servicesList;
    }

    public boolean isDefaultService(String serviceName) {
        // serviceName must be non-null; three spellings, any case, count as default.
        return serviceName.equalsIgnoreCase("General") || serviceName.equalsIgnoreCase(DEFAULT_SERVICE_LABEL) || serviceName.equalsIgnoreCase(DEFAULT_SERVICE_NAME_ALT);
    }

    /**
     * The list check tests the name exactly as passed, including case. For example, once
     * updateServiceArray has renamed a leading "General" to "Streaming Off", passing "General" is
     * no longer found, so both checks end at "Off".
     */
    public void setCurrentService(String serviceName) {
        currentService = serviceName;
        if (currentService.equalsIgnoreCase(DEFAULT_SERVICE_LABEL) || currentService.equalsIgnoreCase("General")) {
            currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        if (!Arrays.asList(servicesList).contains(serviceName)) {
            currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        ActAPI.setService(currentService);
        appSharedPrefs.edit().putString(PREF_SELECTED_SERVICE, currentService).apply();
    }

    public void updateServiceArray() {
        servicesList = ActAPI.getServices();
        currentService = appSharedPrefs.getString(PREF_SELECTED_SERVICE, DEFAULT_SERVICE_NAME_ALT);
        // With no services, the saved name is kept unchanged and no entry is relabelled.
        if (servicesList.length == 0) {
            return;
        }
        if (!Arrays.asList(servicesList).contains(currentService)) {
            currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        // ActAPI is set to "Off" before the paywall check, so a saved paywalled service leaves
        // ActAPI at "Off" and the preference unchanged.
        if (!isDefaultService(currentService)) {
            ActAPI.setService(DEFAULT_SERVICE_NAME_ALT);
            if (UtilMethods.isServicePaywall(currentService)) {
                currentService = DEFAULT_SERVICE_NAME_ALT;
            } else {
                setCurrentService(currentService);
            }
        }
        // This relabel is for display only and changes servicesList in place, which is the array
        // getServicesArray returns.
        if (servicesList[0].equalsIgnoreCase("General")) {
            servicesList[0] = DEFAULT_SERVICE_LABEL;
        }
    }
}
