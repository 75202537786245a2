/*
 * Tests that analytics set to the google_analytics delegate forward events to it, up to the daily
 * cap served in config. The sent-hits list is read after the events are reported, so later hits
 * are seen in it.
 */
package com.weltadex.analytics;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import openvpn.vpn.TestConfig;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void configuredDelegateGetsTheEventsUpToTheDailyCap() {
        DashApplication app = DashApplication.getInstance();
        // The served config picks the delegate and sets a daily cap of 2, and it must be served
        // before init reads it.
        TestConfig.serve("{\"analytics_delegate\":\"google_analytics\",\"max_daily_client_analytics\":2}");
        ActAnalytics.init(app, "AVV");
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getSentHits();

        // The first hit uses the given action and category.
        ActAnalytics.reportEvent("Ad_Show", "Ads", "label");
        assertEquals("Ad_Show", hits.get(0).get("action"));
        assertEquals("Ads", hits.get(0).get("category"));

        for (int i = 0; i < 5; i++) {
            ActAnalytics.reportActEvent("engine_" + i, null);
        }
        // Two events fill the cap of 2; the rest of the day is dropped.
        assertEquals(3, hits.size());
        // Three hits in all: Ad_Show, then engine_0 and engine_1. engine_2 to engine_4 are
        // dropped, and the category is the product code passed to init.
        assertEquals("engine_1", hits.get(2).get("action"));
        assertEquals("AVV", hits.get(2).get("category"));
    }
}
