/*
 * Checks, under Robolectric, how the ad manager orders ad vendors for each ad type from the served
 * config, and that a rotating interstitial show still reports success. The private ordering and
 * show methods are reached through reflection, so renaming either or changing its parameter types
 * breaks the test when it runs, not when it compiles. The disabled network is written to the
 * manager's preferences before init, so that commit must happen before init for the disabled case
 * to hold. Each TestConfig.serve call replaces the whole config before the expectations that
 * follow it.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weltadex.common.ads.AdNetworkManager.AdType;
import com.weltadex.common.ads.AdNetworkManager.AdVentor_t;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import openvpn.vpn.TestConfig;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdVendorChoiceTest {
    /**
     * Calls the private ordering method on the singleton and wraps the returned array in a list,
     * so assertEquals compares it element by element, including null entries that mark an empty
     * slot.
     */
    private static List<AdVentor_t> vendors(AdType type) throws Exception {
        Method order = AdNetworkManager.class.getDeclaredMethod("getCurrentAdVendorsForAdType", AdType.class);
        order.setAccessible(true);
        return Arrays.asList((AdVentor_t[]) order.invoke(AdNetworkManager.getInstance(), type));
    }

    @Test
    public void vendorOrderFollowsTheConfig() throws Exception {
        DashApplication app = DashApplication.getInstance();
        // commit writes synchronously rather than in the background, so the disabled entry is
        // already stored when init reads the preferences on the next line.
        app.getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE).edit()
                .putString("disabled_ad_networks", "mopub").commit();
        AdNetworkManager.init(app);

        // Nothing configured: no primary, admob as the fallback; rewarded gets the primary only.
        TestConfig.serve("{}");
        assertEquals(Arrays.asList(null, AdVentor_t.VENDOR_ADMOB), vendors(AdType.INTERSTITIAL));
        assertEquals(Arrays.asList((AdVentor_t) null), vendors(AdType.REWARDED));

        // A fallback equal to the primary becomes the default primary; additional vendors follow.
        TestConfig.serve("{\"primary_ad_vendor\":\"ironsrc\",\"fallback_ad_vendor\":\"ironsrc\",\"additional_ad_vendors\":\"appodeal,admob\"}");
        assertEquals(Arrays.asList(AdVentor_t.VENDOR_IRONSRC, AdVentor_t.VENDOR_ADINCUBE, AdVentor_t.VENDOR_APPODEAL,
                AdVentor_t.VENDOR_ADMOB), vendors(AdType.INTERSTITIAL));

        // Overrides apply only when enabled; a disabled primary becomes the default primary.
        TestConfig.serve("{\"primary_ad_vendor\":\"mopub\",\"override_fallback_vendor\":\"appodeal\",\"fallback_ad_vendor\":\"ironsrc\"}");
        // The override key is ignored here because its enable flag is absent, so the expected
        // order is the default primary, which replaces the disabled one, followed by the plain
        // fallback.
        assertEquals(Arrays.asList(AdVentor_t.VENDOR_ADINCUBE, AdVentor_t.VENDOR_IRONSRC), vendors(AdType.INTERSTITIAL));
        TestConfig.serve("{\"enable_primary_vendor_override\":1,\"override_primary_vendor\":\"appodeal\",\"enable_fallback_vendor_override\":1,\"override_fallback_vendor\":\"ironsrc\"}");
        assertEquals(Arrays.asList(AdVentor_t.VENDOR_APPODEAL, AdVentor_t.VENDOR_IRONSRC), vendors(AdType.INTERSTITIAL));

        // Network lists replace the whole order.
        TestConfig.serve("{\"primary_ad_vendor\":\"ironsrc\",\"interstitial_networks\":[\"appodeal\",\"admob\"],\"rewarded_networks\":[\"admob\"]}");
        assertEquals(Arrays.asList(AdVentor_t.VENDOR_APPODEAL, AdVentor_t.VENDOR_ADMOB), vendors(AdType.INTERSTITIAL));
        assertEquals(Arrays.asList(AdVentor_t.VENDOR_ADMOB), vendors(AdType.REWARDED));

        // Rotation: when the vendor already shown is the only one ready, the rotation starts over
        // and the show is reported, so no retry follows.
        TestConfig.serve("{\"interstitial_networks\":[\"admob\",\"FB\"]}");
        AdNetworkManager manager = AdNetworkManager.getInstance();
        Method show = AdNetworkManager.class.getDeclaredMethod("showAd", AdVentor_t.class, AdType.class);
        show.setAccessible(true);
        // Two passes are needed. The first pass shows one vendor, and the second finds only that
        // same vendor ready, which is the case that restarts the rotation. Each pass waits for
        // readiness to drop, so the next load starts with nothing ready.
        for (int i = 0; i < 2; i++) {
            manager.loadAd(AdType.INTERSTITIAL);
            AndroidHost.runUntil(() -> manager.isAdReady(AdType.INTERSTITIAL));
            // VENDOR_ANY leaves the choice to the rotation, and the cast reads the boolean the
            // private method returns. A false result would mean the show was not reported.
            assertTrue((Boolean) show.invoke(manager, AdVentor_t.VENDOR_ANY, AdType.INTERSTITIAL));
            AndroidHost.runUntil(() -> !manager.isAdReady(AdType.INTERSTITIAL));
        }
    }
}
