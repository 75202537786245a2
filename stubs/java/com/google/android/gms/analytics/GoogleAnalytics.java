/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics: play-services-analytics-impl is
 * not served, and the service is Google's). Only the members GAManager calls. The hits its trackers
 * are given are kept here instead of being sent to Google.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this);
    }

    /** The hits sent by all trackers, in order. */
    public List<Map<String, String>> getSentHits() {
        return hits;
    }
}
