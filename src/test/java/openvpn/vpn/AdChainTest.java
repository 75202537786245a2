/*
 * Checks that, with the ad slider config, a free user's connect goes through an ad chain screen
 * and an ad. It also checks that the VPN permission is requested only the first time. The helper
 * waits until an interstitial is ready, so the chain has an ad to show.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.DefaultAdActivity;
import com.weltadex.dash.actclient.ActVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdChainTest {
    /** With the ad slider, connecting as a free user opens the ad chain, which connects at its end. */
    private static void connectThroughTheChain(MainActivity main) {
        AndroidHost.runUntil(() -> AdNetworkManager.getInstance().isAdReady(AdNetworkManager.AdType.INTERSTITIAL));
        main.findViewById(R.id.connect_btn).performClick();
        Activity chain = AndroidHost.startNextActivity();
        assertTrue(chain instanceof DefaultAdActivity);
        View close = chain.findViewById(R.id.default_ad_close);
        // The close control stays hidden until the ad has started.
        assertEquals(View.GONE, close.getVisibility());

        Activity ad = AndroidHost.startNextActivity();
        assertTrue(ad instanceof AdActivity);
        // Once the ad activity has started, the close control is expected to become visible.
        AndroidHost.runUntil(() -> close.getVisibility() == View.VISIBLE);
    }

    @Test
    public void sliderConnectRunsTheChainThenConnectsAskingForThePermissionOnlyOnce() {
        TestConfig.serve("{\"primary_ad_vendor\":\"admob\",\"ad_slider_configuration\":1,\"vpn_max_ads_on_connect\":1}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The permission was never given: after the chain the launcher asks for it.
        connectThroughTheChain(main);
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        // A null prepare result makes the permission count as given, so the next connect needs no
        // request.
        ShadowVpnService.setPrepareResult(null);
        // Delivers an OK result for the permission request, which lets the launcher start the VPN
        // service.
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected);

        // Once given, the chain connects at once.
        main.findViewById(R.id.disconnect_btn).performClick();
        // The second connect asks for no permission, and the service starts straight after the
        // chain.
        connectThroughTheChain(main);
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected);
    }
}
