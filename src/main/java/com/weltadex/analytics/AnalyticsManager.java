package com.weltadex.analytics;

import android.content.Context;

/**
 * One analytics provider, chosen by ActAnalytics from the analytics_delegate setting.
 */
public interface AnalyticsManager {
    void initialize(Context ctx, String productCode);

    void sendEvent(String event);

    void sendEvent(String event, String category, String label);
}
