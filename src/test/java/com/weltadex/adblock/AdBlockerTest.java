/*
 * Tests ad matching for web requests in two phases. The first start blocks hosts from the bundled
 * asset list, then saves the content server's regex and offsite list and caches its host and
 * domain lists in the cache directory. A second init, which reads those cached lists, is expected
 * to match by host, by domain, by a domain in the path, by regex on the path and by an offsite
 * Referer. The test ends with the stats JSON built from the traffic file.
 */
package com.weltadex.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.AndroidHost;
import stubs.ControllerServer;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
    /**
     * Builds a minimal sub-frame GET request whose only header is Referer, and only when a referer
     * is given.
     */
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

    @BeforeClass
    public static void contentServer() throws Exception {
        // The content server is started once for the class, before the app's start fetches its
        // config.
        ControllerServer.start();
    }

    @Test
    public void startBlocksTheAssetHostsAndTheNextStartReadsTheContentServerLists() throws Exception {
        // The app's start reads the asset list, then saves the content server's config and caches its lists.
        AndroidHost.runUntil(() -> AdBlocker.getInstance().isAdBlockInit());
        // Both the listed host and a deeper subdomain of it are expected to count as ads.
        assertTrue(isAd("http://doubleclick.net/x", null));
        assertTrue(isAd("https://stats.g.doubleclick.net/x", null));
        DashApplication app = DashApplication.getInstance();
        TinyDB db = new TinyDB(app);
        File hosts = new File(app.getCacheDir(), "ad_host_list.txt");
        File domains = new File(app.getCacheDir(), "ad_domain_list.txt");
        // The two cache files are written asynchronously, so the test waits until both are
        // non-empty before reading saved settings.
        AndroidHost.runUntil(() -> hosts.length() > 0 && domains.length() > 0);
        assertEquals("/ads/banner", db.getString("saved_regex_pattern"));
        // Each saved offsite entry keeps its JSON quotes.
        assertEquals(Collections.singletonList("\"tracker.example\""), db.getListString("saved_offsite_list"));

        // A fresh AdBlocker is initialised, and getInstance is expected to return the
        // re-initialised blocker.
        new AdBlocker().init(app);
        AndroidHost.runUntil(() -> AdBlocker.getInstance().isAdBlockInit());
        assertTrue(isAd("http://adserver.example/x", null));
        assertTrue(isAd("http://www.trackers.example/", null));
        assertTrue(isAd("http://cdn.example/trackers.example/pixel.gif", null));
        assertTrue(isAd("http://news.example/ads/banner.png", null));
        // A request from another host whose Referer is an offsite entry is an ad, while the
        // offsite host's own request on the next line is not.
        assertTrue(isAd("http://cdn.example/x.js", "http://tracker.example/page"));
        assertFalse(isAd("http://tracker.example/x.js", "http://tracker.example/page"));
        assertFalse(isAd("http://news.example/index.html", null));

        // The traffic file lists one blocked and one passed host, so each gets a count of 1 in the
        // stats JSON.
        Files.write(Paths.get(System.getenv("ACT_ENGINE_TRAFFIC")), "adserver.example\nnews.example\n".getBytes());
        assertEquals("{\"adblock_blocked\":{\"adserver.example\":1},\"adblock_passed\":{\"news.example\":1}}",
                ActAPI.actGetAdBlockStats());
    }
}
