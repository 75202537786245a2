/*
 * Checks how a purchase id sets a pending licence and its expiry, and how a reset to sponsored
 * leaves the user free.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltadex.common.util.UtilMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private static long days(long seconds) {
        // Rounds the gap to whole days so that a few seconds of test run time do not change the
        // result. For example, an expiry 30 days and 5 seconds ahead gives 2592005 / 86400 =
        // 30.00006, which rounds to 30.
        return Math.round((seconds - System.currentTimeMillis() / 1000) / 86400.0);
    }

    @Test
    public void planOrderIdSetsThePendingStateForItsDuration() {
        ActLicense.setPendingLicenseState("GPA.vpn.premium.d_30.monthly");
        assertEquals(ActLicense.LICENSE_STATE_REPORT_PENDING, ActAPI.getLicenseState());
        assertEquals(30, days(ActLicense.getExpiryTime()));
        assertTrue(!UtilMethods.isFreeUser(ActAPI.getLicenseState()));

        ActLicense.setPendingLicenseState("sub_days_365");
        assertEquals(365, days(ActLicense.getExpiryTime()));
        ActLicense.setPendingLicenseState("GPA.1234");
        // An id that carries no day count is expected to give three days.
        assertEquals(3, days(ActLicense.getExpiryTime()));
    }

    @Test
    public void resetToSponsoredMovesExpiryBackAndTheRefusedUpdateLeavesItFree() {
        ActLicense.setPendingLicenseState("vpn.premium.d_7.weekly");
        ActLicense.resetLicenseToSpon();
        // The reset moves the expiry three days into the past, which makes the licence state
        // sponsored and the user free.
        assertEquals(-3, days(ActLicense.getExpiryTime()));
        assertEquals(ActLicense.LICENSE_STATE_SPONSOR, ActAPI.getLicenseState());
        assertTrue(UtilMethods.isFreeUser(ActAPI.getLicenseState()));
        ActLicense licence = new ActLicense();
        ActAPI.getLicense(licence);
        assertEquals("Spon", licence.currentLicenseState());
    }
}
