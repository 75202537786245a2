/* Stand-in for Google Analytics: see GoogleAnalytics. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> hit) {
        // Stored as given; Google Analytics adds tracker fields such as &tid.
        analytics.hits.add(hit);
    }
}
