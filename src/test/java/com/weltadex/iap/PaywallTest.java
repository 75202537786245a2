/*
 * Checks the paywall bottom sheet: the plan text built from billing prices, the free-trial switch,
 * and what happens when the sheet closes or a purchase ends cancelled, leaving the user free. Plan
 * text arrives asynchronously, so each check waits with runUntil for the expected text before
 * asserting.
 */
package com.weltadex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    @Test
    public void paywallShowsThePlanAndAUserPurchaseEndsCancelledAndFree() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView plan = main.findViewById(R.id.paywall_plan);
        View sheet = main.findViewById(R.id.paywall_sheet);

        // Before billing has the plan, the button only says so.
        main.findViewById(R.id.paywall_btn).performClick();
        // Clicking buy before any plan is loaded only shows this toast.
        assertEquals("Purchases are not available right now, please try again later.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.premium_btn).performClick();
        // The premium button loads the plan and expands the sheet, and the wait ends as soon as
        // the trial wording appears.
        AndroidHost.runUntil(() -> plan.getText().toString().startsWith("7 Days"));
        assertEquals("7 Days Free, then $7.99 / Month", plan.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Go Premium", ((TextView) main.findViewById(R.id.paywall_title)).getText().toString());

        ((CheckBox) main.findViewById(R.id.freetrial_switch)).setChecked(false);
        // Unchecking the trial switch removes the trial part from the plan text and shows the
        // separate trial note.
        AndroidHost.runUntil(() -> plan.getText().toString().equals("$7.99 / Month"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.freetrial_text).getVisibility());

        main.findViewById(R.id.paywall_btn).performClick();
        AndroidHost.runUntil(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_COLLAPSED);
        // This purchase is expected to end cancelled, so the sheet collapses, the cancel toast
        // appears and the licence stays free.
        AndroidHost.runUntil(() -> "The purchase was cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UtilMethods.isFreeUser(ActAPI.getLicenseState()));
    }

    @Test
    public void imagePaywallShowsTheWeeklyPlanAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds a second paywall on the same sheet and idles the looper so that its setup runs
        // before the show call.
        Paywall paywall = new Paywall(main, R.id.paywall_sheet, null);
        ShadowLooper.idleMainLooper();
        // Shows the weekly plan with an image; the plan text below is expected to carry the weekly
        // price.
        paywall.showPaywall("Weekly", "Try it", R.drawable.paywall_premium, "vpn.premium.d_7.weekly");
        TextView plan = main.findViewById(R.id.paywall_plan);
        AndroidHost.runUntil(() -> plan.getText().toString().equals("7 Days Free, then $2.99 / Week"));
        assertTrue(paywall.isPaywallShowing());
        main.findViewById(R.id.close_btn).performClick();
        AndroidHost.runUntil(() -> BottomSheetBehavior.from(main.findViewById(R.id.paywall_sheet)).getState()
                == BottomSheetBehavior.STATE_COLLAPSED);
    }
}
