/*
 * Checks AdViewManager.showOneAd in two stages. With an empty interstitial network list it starts
 * DefaultAdActivity, and clicking its close button finishes that screen and raises RewardManager's
 * remaining minutes from 0 to the configured 20. A second config then names admob as the primary
 * vendor, the test waits until AdNetworkManager reports an interstitial ready, and the same call
 * starts AdActivity, which finishes without any click.
 */
package openvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.DefaultAdActivity;
import com.weltadex.common.ads.RewardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdOnDemandTest {
    @Test
    public void oneAdFallsBackToTheInHouseAdWhoseCloseRecordsARewardThenShowsAReadyAd() {
        TestConfig.serve("{\"interstitial_networks\":[],\"interstitial_ad_reward_minutes\":20}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No network has an ad: the in-house ad shows, and closing it grants the reward.
        AdViewManager.getInstance().showOneAd();
        Activity inHouse = AndroidHost.startNextActivity();
        assertTrue(inHouse instanceof DefaultAdActivity);
        assertEquals(0, RewardManager.getInstance(main).getRewardedMinutesRemaining());
        inHouse.findViewById(R.id.default_ad_close).performClick();
        assertTrue(inHouse.isFinishing());
        assertEquals(20, RewardManager.getInstance(main).getRewardedMinutesRemaining());

        TestConfig.serve("{\"primary_ad_vendor\":\"admob\"}");
        // Without this wait, showOneAd could run before the interstitial has loaded and fall back
        // to the in-house ad again.
        AndroidHost.runUntil(() -> AdNetworkManager.getInstance().isAdReady(AdNetworkManager.AdType.INTERSTITIAL));
        AdViewManager.getInstance().showOneAd();
        Activity ad = AndroidHost.startNextActivity();
        assertTrue(ad instanceof AdActivity);
        AndroidHost.runUntil(ad::isFinishing);
    }
}
