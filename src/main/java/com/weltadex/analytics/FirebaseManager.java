/*
 * Sends analytics events through the Firebase Analytics instance held in a static field, which
 * initialize must fill before either sendEvent overload is called; both overloads log an event
 * named after the given string, with a "click" parameter carrying the same string.
 */
package com.weltadex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implementation of AnalyticsManager using Firebase Analytics.
 * <p>In this implementation, category and label are ignored.
 */
public class FirebaseManager implements AnalyticsManager {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private final String TAG = "FirebaseAnalytics";

    public void initialize(Context ctx, String productCode) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    public void sendEvent(String event){
        Bundle b = new Bundle();
        b.putString("click", event);
        mFirebaseAnalytics.logEvent(event, b);
    }

    public void sendEvent(String event, String category, String label){
        Bundle b = new Bundle();
        b.putString("click", event);
        mFirebaseAnalytics.logEvent(event, b);
    }
}
