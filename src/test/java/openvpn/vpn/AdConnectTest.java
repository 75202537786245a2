/*
 * Checks that a free user sees the configured number of interstitial ads before connecting. It
 * also checks that, once rewarded ads are turned on, the reward earned skips the ads on the next
 * connect. A null prepare result makes the VPN permission count as given, so no permission screen
 * interrupts the flow.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdConnectTest {
    @Test
    public void freeUserWatchesTheConfiguredAdsThenConnectsAndARewardSkipsTheNextAds() {
        TestConfig.serve("{\"primary_ad_vendor\":\"admob\",\"fallback_ad_vendor\":\"ironsrc\",\"vpn_max_ads_on_connect\":2,\"enable_rewarded_ads\":0}");
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = main.findViewById(R.id.connection_state);
        AndroidHost.runUntil(() -> AdNetworkManager.getInstance().isAdReady(AdNetworkManager.AdType.INTERSTITIAL));

        main.findViewById(R.id.connect_btn).performClick();
        // vpn_max_ads_on_connect is 2, so two ad screens start in turn, and the test waits for
        // each one to finish.
        for (int ad = 0; ad < 2; ad++) {
            Activity adScreen = AndroidHost.startNextActivity();
            assertTrue(adScreen instanceof AdActivity);
            AndroidHost.runUntil(adScreen::isFinishing);
        }
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> state.getText().toString().equals("Connected"));
        // Some rewarded minutes remain after the ads, even though rewarded ads are disabled in
        // this config.
        assertTrue(RewardManager.getInstance(main).getRewardedMinutesRemaining() > 0);

        // With rewarded ads on, the earned reward skips the ads on the next connect.
        main.findViewById(R.id.disconnect_btn).performClick();
        AndroidHost.runUntil(() -> !ActAPI.isVpnConnected());
        // The new config turns rewarded ads on before the next connect.
        TestConfig.serve("{\"primary_ad_vendor\":\"admob\",\"fallback_ad_vendor\":\"ironsrc\",\"vpn_max_ads_on_connect\":2,\"enable_rewarded_ads\":1}");
        main.findViewById(R.id.connect_btn).performClick();
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> state.getText().toString().equals("Connected"));
        // No activity was started, which means no ad was shown on this connect.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
