package com.weltadex.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
    static WebResourceRequest request(String url, String referer) {
        Map<String, String> headers = new HashMap<>();
        if (referer != null) {
            headers.put("Referer", referer);
        }
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static boolean isAd(String url, String referer) {
        return AdBlocker.getInstance().isAd(request(url, referer));
    }

    @Test
    public void firstStartBlocksTheAssetHostsAndFeedsTheEngine() throws Exception {
        DashApplication app = DashApplication.getInstance();
        TinyDB db = new TinyDB(app);
        db.putString("saved_regex_pattern", "/ads/banner");
        db.putListString("saved_offsite_list", new ArrayList<>(Collections.singletonList("\"tracker.example\"")));
        new AdBlocker().init(app);
        AndroidHost.runUntil(() -> AdBlocker.getInstance().isAdBlockInit());

        assertTrue(isAd("http://doubleclick.net/x", null));
        assertTrue(isAd("https://stats.g.doubleclick.net/x", null));
        assertTrue(isAd("http://news.example/ads/banner.png", null));
        assertTrue(isAd("http://cdn.example/x.js", "http://tracker.example/page"));
        assertFalse(isAd("http://tracker.example/x.js", "http://tracker.example/page"));
        assertFalse(isAd("http://news.example/index.html", null));

        Files.write(Paths.get(System.getenv("ACT_ENGINE_TRAFFIC")), "ads.example.org\nnews.example\n".getBytes());
        assertEquals("{\"adblock_blocked\":{\"ads.example.org\":1},\"adblock_passed\":{\"news.example\":1}}",
                ActAPI.actGetAdBlockStats());
    }

    @Test
    public void cachedListsAreReadInsteadOfTheAsset() throws Exception {
        DashApplication app = DashApplication.getInstance();
        Files.write(new File(app.getCacheDir(), "ad_host_list.txt").toPath(), "cached.example\n".getBytes());
        Files.write(new File(app.getCacheDir(), "ad_domain_list.txt").toPath(), "domains.example\n".getBytes());
        new AdBlocker().init(app);
        AndroidHost.runUntil(() -> AdBlocker.getInstance().isAdBlockInit());
        assertTrue(isAd("http://cached.example/", null));
        assertTrue(isAd("http://www.domains.example/", null));
    }
}
