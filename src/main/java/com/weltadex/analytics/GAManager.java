package com.weltadex.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Implementation of AnalyticsManager using Google Analytics. The tracking id is the app's
 * ga_tracking_id string; the product code is the category of events sent without one.
 */
public class GAManager implements AnalyticsManager {
    private static Tracker tracker;
    private String productCode;

    public void initialize(Context ctx, String productCode) {
        this.productCode = productCode;
        int trackingId = ctx.getResources().getIdentifier("ga_tracking_id", "string", ctx.getPackageName());
        tracker = GoogleAnalytics.getInstance(ctx).newTracker(ctx.getString(trackingId));
    }

    public void sendEvent(String event) {
        sendEvent(event, productCode, event);
    }

    public void sendEvent(String event, String category, String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(event).setLabel(label).build());
    }
}
