/*
 * Checks that purchases are reported to the controller and how the licence follows the
 * controller's answer. It covers an owned subscription found at start, a new purchase, and a retry
 * after an unclear answer. The first test depends on call order: the owned purchases must be set
 * before the activity starts, and cleared afterwards so that only the later purchase can add a
 * report.
 */
package com.weltadex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import openvpn.vpn.TestConfig;
import stubs.AndroidHost;
import stubs.ControllerServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseReportTest {
    /**
     * Product id used for every purchase in this file; report bodies are matched against it.
     */
    private static final String PLAN = "vpn.premium.d_30.monthly";

    @Test
    public void purchaseIsPendingUntilTheControllerRefusesItAndAnOwnedOneIsReportedOnce() throws Exception {
        ControllerServer.start();
        AndroidHost.startServices();
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(new Purchase("GPA.1111", PLAN, "owned-token", true)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The owned subscription found at start is reported once while the licence is free, and
        // the controller's refusal makes the licence sponsored.
        AndroidHost.runUntil(() -> ActAPI.getLicenseState() == ActLicense.LICENSE_STATE_SPONSOR);
        // Exactly one toast and one report show that the owned purchase was reported only once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, ControllerServer.purchaseReports().size());
        assertTrue(ControllerServer.purchaseReports().get(0).contains("receipt=owned-token&productId=" + PLAN));
        assertEquals("Your subscription was found and is being activated.", ShadowToast.getTextOfLatestToast());
        BillingClient.setOwnedPurchasesForTest(new ArrayList<>());

        TextView plan = main.findViewById(R.id.paywall_plan);
        main.findViewById(R.id.premium_btn).performClick();
        AndroidHost.runUntil(() -> plan.getText().toString().contains("$7.99"));
        BillingClient.setNextPurchaseForTest(new Purchase("GPA.2222", PLAN, "new-token", true));
        main.findViewById(R.id.paywall_btn).performClick();
        // The purchase is reported to the controller, which refuses it: the licence stays sponsored.
        AndroidHost.runUntil(() -> ControllerServer.purchaseReports().size() == 2);
        assertTrue(ShadowToast.showedToast("Thank you! Premium is being activated."));
        assertTrue(ControllerServer.purchaseReports().get(1).contains("receipt=new-token&productId=" + PLAN));
        // The refused report leaves the expiry in the past, compared in seconds against the
        // current Unix time.
        AndroidHost.runUntil(() -> ActLicense.getExpiryTime() < System.currentTimeMillis() / 1000);
        assertEquals(ActLicense.LICENSE_STATE_SPONSOR, ActAPI.getLicenseState());
    }

    @Test
    public void anUnclearAnswerIsReportedAgainAfterTheRetryDelay() throws Exception {
        List<Long> asked = Collections.synchronizedList(new ArrayList<>());
        // A stub server answers every report with a status that is neither acceptance nor refusal,
        // and records a time for each request in asked.
        HttpServer busy = TestConfig.answering("/api/device/purchase", "{\"status\":\"busy\"}", asked);
        int licence = ActAPI.getLicenseState();
        new ReportPurchaseTask(DashApplication.getInstance(), "token", PLAN, "USD", "7.99", "uuid", "openvpn.vpn").execute();
        AndroidHost.runUntil(() -> asked.size() == 1);
        long first = asked.get(0);
        AndroidHost.runUntil(() -> asked.size() == 2);
        busy.stop(0);
        // The second report must come at least 10000 time units after the first, in the units the
        // stub records, which is the retry delay.
        assertTrue(asked.get(1) - first >= 10000);
        // The unclear answer leaves the licence state unchanged.
        assertEquals(licence, ActAPI.getLicenseState());
    }
}
