package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
    @Test
    public void sliderConnectRunsTheChainThenShowsTheCloseButtonAndConnects() {
        TestConfig.serve("{\"primary_ad_vendor\":\"admob\",\"ad_slider_configuration\":1,\"vpn_max_ads_on_connect\":1}");
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.runUntil(() -> AdNetworkManager.getInstance().isAdReady(AdNetworkManager.AdType.INTERSTITIAL));

        // With the ad slider, connecting as a free user opens the ad chain, which connects at its end.
        main.findViewById(R.id.connect_btn).performClick();
        Activity chain = AndroidHost.startNextActivity();
        assertTrue(chain instanceof DefaultAdActivity);
        View close = chain.findViewById(R.id.default_ad_close);
        assertEquals(View.GONE, close.getVisibility());

        Activity ad = AndroidHost.startNextActivity();
        assertTrue(ad instanceof AdActivity);
        AndroidHost.runUntil(() -> close.getVisibility() == View.VISIBLE);
        AndroidHost.startServices();
        AndroidHost.runUntil(() -> ActVpnService.getState() == ActVpnService.Connected);
    }
}
