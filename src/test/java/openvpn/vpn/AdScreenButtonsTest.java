/*
 * Drives the ad screen on connect, with vpn_max_ads_on_connect set to 1 and no interstitial
 * networks. The skip button starts hidden and appears while the progress view shows. Clicking it
 * finishes AdActivity, and the started services then bring the VPN up. A fresh AdActivity's
 * commercial break button then finishes that screen and, with no ad ready, leads to
 * DefaultAdActivity.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.DefaultAdActivity;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdScreenButtonsTest {
    @Test
    public void skipEndsAnAdThatDoesNotComeSoTheConnectGoesOnAndCommercialBreakAsksForAnAd() {
        TestConfig.serve("{\"interstitial_networks\":[],\"vpn_max_ads_on_connect\":1}");
        // A null prepare result makes VpnService.prepare report the permission as already held, so
        // the connect click goes on without a permission screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.connect_btn).performClick();
        Activity ad = AndroidHost.startNextActivity();
        assertTrue(ad instanceof AdActivity);
        View skip = ad.findViewById(R.id.skip_btn);
        assertEquals(View.GONE, skip.getVisibility());
        AndroidHost.runUntil(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_progress).getVisibility());
        skip.performClick();
        assertTrue(ad.isFinishing());
        AndroidHost.startServices();
        AndroidHost.runUntil(ActAPI::isVpnConnected);

        // The commercial break closes the ad screen and asks for one ad: none is ready, so the
        // in-house ad shows.
        Activity next = Robolectric.buildActivity(AdActivity.class).setup().get();
        next.findViewById(R.id.commercial_break_btn).performClick();
        assertTrue(next.isFinishing());
        assertTrue(AndroidHost.startNextActivity() instanceof DefaultAdActivity);
    }
}
