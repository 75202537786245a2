/*
 * Checks the list of streaming services and which saved choice survives, depending on the licence
 * and the config. Each helper is built after the saved choice is committed, so its constructor
 * reads that choice.
 */
package com.weltadex.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openvpn.vpn.TestConfig;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final DashApplication app = DashApplication.getInstance();

    private ServiceHelper startWithSaved(String service) {
        // commit writes synchronously, so the constructor on the next line sees the stored value.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("pref_selected_service", service).commit();
        return new ServiceHelper(app, "app_settings");
    }

    @Test
    public void engineServicesWithGeneralShownAsOffAndSelectionSaved() {
        ServiceHelper services = startWithSaved("Off");
        // A saved value of Off is shown as Streaming Off, the first entry in the array.
        assertArrayEquals(new String[]{"Streaming Off", "Netflix", "Hulu", "BBC iPlayer"}, services.getServicesArray());
        assertEquals("Streaming Off", services.getCurrentService());

        services.setCurrentService("BBC iPlayer");
        assertEquals("BBC iPlayer", ActAPI.getSelectedService());
        assertEquals("BBC iPlayer", app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("pref_selected_service", null));
    }

    @Test
    public void paidServiceStaysOffForAFreeUserUnlessConfigSaysOtherwise() {
        TestConfig.serve("{}");
        assertEquals("Streaming Off", startWithSaved("Netflix").getCurrentService());
        // For a free user the saved paid service is replaced, and the engine is set to Off.
        assertEquals("Off", ActAPI.getSelectedService());

        TestConfig.serve("{\"should_not_paywall_services\":1}");
        // The config flag lets the saved service stay in place for a free user.
        assertEquals("Netflix", startWithSaved("Netflix").getCurrentService());

        TestConfig.serve("{}");
        ActLicense paid = new ActLicense();
        paid.licenseState = ActLicense.LICENSE_STATE_TRIAL;
        // A trial licence counts as paid, so the saved service is kept and passed to the engine.
        ActAPI.setLicense(paid);
        assertEquals("Hulu", startWithSaved("Hulu").getCurrentService());
        assertEquals("Hulu", ActAPI.getSelectedService());
    }
}
