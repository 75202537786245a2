/*
 * Tests the ad-block stats screen reached from the launcher's ad-block button. Each test writes
 * hostnames, one per line, to the traffic file named by the ACT_ENGINE_TRAFFIC environment
 * variable and then opens the screen. The screen is expected to sort hosts into blocked and passed
 * lists with counts and totals, to open the more-info page in the web view screen, to close, and
 * to hide both lists when the file is empty.
 */
package com.weltadex.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import openvpn.vpn.MainActivity;
import openvpn.vpn.R;
import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AdBlockStatsTest {
    /**
     * Clicking only queues the stats activity's intent; AndroidHost.startNextActivity then creates
     * it and returns it.
     */
    private static Activity openStats() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.adblock_btn).performClick();
        return AndroidHost.startNextActivity();
    }

    @Test
    public void showsEachHostsCountsAndTotalsAndOpensMoreInfo() throws Exception {
        // Sets doubleclick.net as the block list, so ad.doubleclick.net is expected in the blocked
        // list and news.example in the passed list.
        ActAPI.actSetAdBlockArray(new String[]{"doubleclick.net"}, 0, 0);
        // Two lines with the same host should come out as one row with a count of 2, for example
        // "ad.doubleclick.net (2)".
        Files.write(Paths.get(System.getenv("ACT_ENGINE_TRAFFIC")),
                "ad.doubleclick.net\nad.doubleclick.net\nnews.example\n".getBytes());
        Activity stats = openStats();

        ListView blocked = stats.findViewById(R.id.ad_block_list);
        assertEquals("ad.doubleclick.net (2)", blocked.getItemAtPosition(0));
        assertEquals("news.example (1)", ((ListView) stats.findViewById(R.id.ad_pass_list)).getItemAtPosition(0));
        // Only the start of the totals is asserted, "(2 " for blocked and "(1 " for passed.
        assertTrue(((TextView) stats.findViewById(R.id.total_blocked_count)).getText().toString().startsWith("(2 "));
        assertTrue(((TextView) stats.findViewById(R.id.total_passed_count)).getText().toString().startsWith("(1 "));

        stats.findViewById(R.id.global_adblock_more_info).performClick();
        Intent info = shadowOf(stats).getNextStartedActivity();
        // The queued intent is used to build the web view screen, and the test checks that it
        // loads the adblock_website string.
        Activity web = Robolectric.buildActivity(WebViewController.class, info).setup().get();
        ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView));
        assertEquals(web.getString(R.string.adblock_website), page.getLastLoadedUrl());

        stats.findViewById(R.id.action_close).performClick();
        assertTrue(stats.isFinishing());
    }

    @Test
    public void withoutStatsTheListsAreHidden() throws Exception {
        // An empty traffic file means no hosts at all, so both lists should be GONE.
        Files.write(Paths.get(System.getenv("ACT_ENGINE_TRAFFIC")), new byte[0]);
        Activity stats = openStats();
        assertEquals(View.GONE, stats.findViewById(R.id.ad_block_list).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.ad_pass_list).getVisibility());
    }
}
