/*
 * Tests the usage check for free users. Each check fakes the session age and the bytes received
 * since the last ad, then runs the alarm receiver and the check service's work. The session time
 * and the hard byte limit each disconnect the VPN, and the soft limit only warns. The same warning
 * is not repeated within the notification interval, and a recurring licence is never limited. All
 * notices share id 123456.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import openvpn.vpn.TestConfig;
import stubs.AndroidHost;
import stubs.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UsageLimitsTest {
    private final DashApplication app = DashApplication.getInstance();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private UsageCheckService service;

    /**
     * Sets the start time after the connection is up, so the session looks startedSecondsAgo old.
     * For example 120 against a 60 second minimum.
     */
    private void connect(long startedSecondsAgo) {
        app.connectVpn(null);
        AndroidHost.startServices();
        AndroidHost.runUntil(ActAPI::isVpnConnected);
        app.saveAppPreference(DashApplication.VPN_CONNECT_START_TIME, System.currentTimeMillis() / 1000 - startedSecondsAgo);
    }

    /** The alarm's receiver hands the check to the service, which runs it. */
    private void check(long bytesSinceLastAd) {
        // The stored ad mark is 1000 and the received bytes are 1000 plus the argument, so the
        // bytes since the last ad equal the argument.
        app.saveAppPreference("last_ad_view_bytes", 1000L);
        ShadowTrafficStats.setUidRxBytes(android.os.Process.myUid(), 1000 + bytesSinceLastAd);
        new UsageCheckAlarmReceiver().onReceive(app, new Intent());
        Intent work = new Intent().putExtra("appName", "VPN").putExtra("hardLimitMsg", "hard")
                .putExtra("softLimitMsg", "soft").putExtra("appIconResId", 0);
        // onHandleWork is called directly with the extras the alarm path would give: the app name
        // and the hard and soft messages.
        service.onHandleWork(work);
    }

    private String notified() {
        Notification posted = shadowOf(notifications).getNotification(123456);
        return posted == null ? null : shadowOf(posted).getContentText().toString();
    }

    @Test
    public void freeUsersAreStoppedPastTheSessionTimeAndTheHardLimitAndWarnedPastTheSoftLimit() {
        // A 60 second session, a soft limit of 2000, a hard limit of 5000 and no rewarded ads, so
        // a free user gets no extra time.
        TestConfig.serve("{\"vpn_min_session_seconds\":60,\"soft_limit\":2000,\"hard_limit\":5000,\"enable_rewarded_ads\":0}");
        ShadowVpnService.setPrepareResult(null);
        AdNetworkManager.init(app);
        service = Robolectric.buildService(UsageCheckService.class).create().get();

        // A session 120 seconds old is past 60, so the VPN stops and its intended state is saved
        // as false.
        connect(120);
        check(0);
        assertEquals("Your Ad-Free time has been consumed. VPN has been disconnected.", notified());
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(app.getAppPreference(DashApplication.VPN_SHOULD_BE_CONNECTED, true));

        connect(0);
        // 6000 bytes is over the hard limit of 5000, so the hard message is shown and the VPN
        // disconnects.
        check(6000);
        assertEquals("hard", notified());
        assertFalse(ActAPI.isVpnConnected());

        connect(0);
        // 3000 lies between 2000 and 5000, so only the soft warning is shown and the VPN stays up.
        check(3000);
        assertEquals("soft", notified());
        assertTrue(ActAPI.isVpnConnected());

        // The same message again within local_notif_interval is not shown.
        notifications.cancelAll();
        check(3000);
        assertEquals(null, notified());

        // A paid licence is never limited.
        ActLicense licence = new ActLicense();
        // A recurring licence state marks a paid user.
        licence.licenseState = ActLicense.LICENSE_STATE_RECURRING;
        ActAPI.setLicense(licence);
        // 9000 bytes, above the hard limit, neither disconnects nor notifies a paid user.
        check(9000);
        assertTrue(ActAPI.isVpnConnected());
        assertEquals(null, notified());
    }
}
