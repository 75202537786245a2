/*
 * Keeps one shared table of region labels to accelerator hostnames, filled from ActAPI, and tracks
 * which region is selected. getInstance builds the helper once. Construction opens the
 * preferences, then updateRegionsArray pairs the two API lists by index, restores the saved label
 * and applies it through setCurrentRegion. setCurrentRegion is the one path that tells ActAPI of a
 * region change and persists both the label and the hostname. The filter and index helpers serve a
 * list of labels.
 */
package com.weltadex.regions;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionsHelper {
    private static final String DEFAULT_ACCEL_HOSTNAME = "accel.closest.f.dft-cdn42.net";
    private static final String DEFAULT_REGION_NAME = "Fastest";
    private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
    private static final String PREF_SELECTED_ACCEL_NAME = "pref_sel_server_region_name";
    private static final String TAG = "RegionsHelper";
    private static ArrayList<String> accelHostnames;
    private static ArrayList<String> accelRegionLabels;
    private static SharedPreferences appSharedPrefs;
    private static String currentRegion;
    private static Map<String, String> regionMap;
    private static RegionsHelper regionsHelper;

    /**
     * All state is static, so this constructor also resets the map and region shared by every
     * caller. The preferences file is named by appToken.
     */
    private RegionsHelper(Context context, String appToken) {
        appSharedPrefs = context.getSharedPreferences(appToken, Context.MODE_PRIVATE);
        regionMap = new LinkedHashMap<>();
        currentRegion = DEFAULT_REGION_NAME;
        updateRegionsArray();
    }

    /**
     * Only the first call's context and appToken are used; later calls ignore their arguments and
     * return the same instance.
     */
    public static RegionsHelper getInstance(Context context, String appToken) {
        if (regionsHelper == null) {
            regionsHelper = new RegionsHelper(context, appToken);
        }
        return regionsHelper;
    }

    public ArrayList<String> getAccelHostnames() {
        return accelHostnames;
    }

    public String getCurrentRegion() {
        return currentRegion;
    }

    /**
     * Matches case-insensitive substrings over the API labels, keeping their order, so an empty
     * filter returns every label. The labels list must already have been set by
     * updateRegionsArray.
     */
    public ArrayList<String> getFilteredList(String filterString) {
        ArrayList<String> filteredList = new ArrayList<>();
        Iterator<String> iterator = accelRegionLabels.iterator();
        while (iterator.hasNext()) {
            String region = iterator.next();
            if (region.toLowerCase().contains(filterString.toLowerCase())) {
                filteredList.add(region);
            }
        }
        return filteredList;
    }

    /**
     * Applies the same match to a list the caller supplies; a null list gives an empty result
     * instead of failing.
     */
    public ArrayList<String> getFilteredListFrom(String filterString, ArrayList<String> regionsList) {
        ArrayList<String> filteredList = new ArrayList<>();
        if (regionsList != null) {
            Iterator<String> iterator = regionsList.iterator();
            while (iterator.hasNext()) {
                String region = iterator.next();
                if (region.toLowerCase().contains(filterString.toLowerCase())) {
                    filteredList.add(region);
                }
            }
        }
        return filteredList;
    }

    public String getHostname(String regionName) {
        return regionMap.get(regionName);
    }

    public LinkedHashMap<String, String> getRegionMap() {
        return (LinkedHashMap) regionMap;
    }

    /**
     * Matches the current label exactly, including case, and returns -1 when the list is null,
     * empty or does not contain it.
     */
    public int getRegionSelectedIndex(ArrayList<String> regionsList) {
        if (regionsList == null || regionsList.size() == 0) {
            return -1;
        }
        return regionsList.indexOf(currentRegion);
    }

    public ArrayList<String> getRegionsArray() {
        return accelRegionLabels;
    }

    /**
     * True only once the API has returned at least one label and one hostname; the map holding
     * only the default entry does not count.
     */
    public boolean isInitComplete() {
        return regionsHelper != null && accelRegionLabels != null && accelRegionLabels.size() > 0 && accelHostnames != null && accelHostnames.size() > 0;
    }

    public void resetRegions() {
        setCurrentRegion(DEFAULT_REGION_NAME);
    }

    /**
     * An unknown name, including one that differs from a label only in case, falls back to the
     * default label before its hostname is looked up and sent to ActAPI. The two preference writes
     * are separate asynchronous edits.
     */
    public void setCurrentRegion(String regionName) {
        currentRegion = regionName;
        if (!regionMap.containsKey(currentRegion)) {
            currentRegion = DEFAULT_REGION_NAME;
        }
        String hostName = regionMap.get(currentRegion);
        ActAPI.changeRegion(hostName, null);
        appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, currentRegion).apply();
        appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_HOSTNAME, hostName).apply();
    }

    public void updateRegionsArray() {
        if (appSharedPrefs != null) {
            String savedRegionName = appSharedPrefs.getString(PREF_SELECTED_ACCEL_NAME, DEFAULT_REGION_NAME);
            accelRegionLabels = ActAPI.getRegionLabels();
            accelHostnames = ActAPI.getRegionHostnames();
            // index of the saved region name among the labels, 0 if not found
            int savedIndex = 0;
            // Labels and hostnames are paired by position only when both lists exist and have
            // equal length; otherwise no API entries are added. The saved label is matched
            // case-insensitively, so labels [Fastest, Tokyo] with a saved "tokyo" give savedIndex
            // 1.
            if (accelRegionLabels != null && accelHostnames != null && accelRegionLabels.size() == accelHostnames.size()) {
                for (int i = 0; i < accelRegionLabels.size(); i++) {
                    regionMap.put(accelRegionLabels.get(i), accelHostnames.get(i));
                    if (accelRegionLabels.get(i).equalsIgnoreCase(savedRegionName)) {
                        savedIndex = i;
                    }
                }
            }
            int selectedIndex = 0;
            // With no pairs, the map gets only the default label and hostname, so lookups of the
            // default resolve, and the selection stays at index 0.
            if (regionMap.size() == 0) {
                regionMap.put(DEFAULT_REGION_NAME, DEFAULT_ACCEL_HOSTNAME);
            } else {
                selectedIndex = savedIndex;
            }
            if (accelRegionLabels.size() != 0 && accelHostnames.size() != 0) {
                String regionName = accelRegionLabels.get(selectedIndex);
                setCurrentRegion(regionName);
                // Stores the label at selectedIndex itself, even where setCurrentRegion fell back
                // to the default.
                currentRegion = accelRegionLabels.get(selectedIndex);
            }
        }
    }
}
