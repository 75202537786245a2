package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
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
    public void chainShowsItsAdsThenTheCloseButtonAndConnects() {
        TestConfig.serve("{\"primary_ad_vendor\":\"admob\"}");
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.runUntil(() -> AdNetworkManager.getInstance().isAdReady(AdNetworkManager.AdType.INTERSTITIAL));

        AdViewManager.getInstance().startAdChain(30, 1, 1, 1);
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
