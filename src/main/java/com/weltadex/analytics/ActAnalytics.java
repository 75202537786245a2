package com.weltadex.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the primary interface for ACT analytics, and the entry
 * point for the whole ACT analytics system.  This is a "service provider", and it will hide the
 * details of the providers and APIs.  It includes several static methods that abstract out the
 * analytics providers active in the app.
 */
public class ActAnalytics {
    private static final String TAG = "ActAnalytics";
    private static Context ctx;
    private static AnalyticsManager manager;
    private static int dailyActclientAnalyticsLimit;
    private static SharedPreferences sharedPreferences;

    public static final String ANALYTICS_SETTINGS = "analytics_settings";
    public static final String LAST_ACTCLIENT_ANALYTICS_DATE = "last_actclient_analytics_date";
    public static final String CURRENT_ACTCLIENT_ANALYTICS_COUNT = "current_actclient_analytics_count";

    /**
     * Returns today's event count. The day is the local-time "yyyy-MM-dd" date, so the count
     * restarts at local midnight.
     */
    private static int getCurrentActclientAnalyticsCount() {
        int count = sharedPreferences.getInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, 0);
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastDate = sharedPreferences.getString(LAST_ACTCLIENT_ANALYTICS_DATE, null);
        if (currentDate.equals(lastDate)) {
            return count;
        } else {
            // On a new day only the date is stored and 0 is returned. The old count stays in
            // preferences until the caller overwrites it with 1.
            sharedPreferences.edit().putString(LAST_ACTCLIENT_ANALYTICS_DATE, currentDate).apply();
            return 0;
        }
    }


    /**
     * Initialize the analytics providers specified by "analytics_delegate" setting.
     * @param ctx the calling context
     * @param productCode app product code
     */
    public static void init(Context ctx, String productCode) {
        try {
            String analyticsDelegate = AppConfig.getString("analytics_delegate", "firebase_analytics");

            if( analyticsDelegate.equalsIgnoreCase("flurry")) {
            } else if( analyticsDelegate.equalsIgnoreCase("google_analytics")) {
                manager = new GAManager();
            } else  if( analyticsDelegate.equalsIgnoreCase("kochava")) {
            } else  if( analyticsDelegate.equalsIgnoreCase("firebase_analytics")){
                manager = new FirebaseManager();
            }

            // ctx and the preferences are assigned only after the provider initializes. If
            // anything here throws, ctx stays null and reportActEvent drops every event.
            manager.initialize(ctx, productCode);
            ActAnalytics.ctx = ctx;
            // default daily limit is 300
            sharedPreferences = ctx.getSharedPreferences(ANALYTICS_SETTINGS, Context.MODE_PRIVATE);
            // Daily cap for reportActEvent, 300 unless configured.
            dailyActclientAnalyticsLimit = AppConfig.getInt("max_daily_client_analytics", 300);
            // The default value 0 enables client analytics; any other value skips the enable call.
            if(AppConfig.getInt("disable_actclient_analytics", 0) == 0) {
                ActAPI.actClientEnableAnalytics();
            }
        } catch(Exception e) {
        }

    }

    /**
     * Report an ACT client event to the active provider, up to the daily limit.
     * @param value event name
     * @param detail event detail (not reported)
     */
    public static void reportActEvent(String value, String detail){
        try {
            // Events are silently ignored until init has set both manager and ctx.
            if (manager == null || ctx == null || value == null) {
                return;
            }
            int count = getCurrentActclientAnalyticsCount();
            if (count >= dailyActclientAnalyticsLimit) {
                return;
            }
            // The count is stored before sending, so an event the provider fails on still uses up
            // the daily quota.
            count++;
            sharedPreferences.edit().putInt(CURRENT_ACTCLIENT_ANALYTICS_COUNT, count).apply();
            reportEvent(value);
        } catch (Exception ex) {
        }
    }

    /**
     * Report a simple event using the active provider. This is a handy method called by other
     * methods in this class, and may be useful to the clients.
     * @param event Some event identifier.
     */
    public static void reportEvent(String event){
        // Provider errors, including a null manager before init, are swallowed so reporting never
        // throws into callers.
        try {
            manager.sendEvent(event);
        } catch( Exception ex ) {
        }
    }

    /**
     * Report a simple event using the active provider. This is a handy method called by other
     * methods in this class, and may be useful to the clients.
     * @param event Some event identifier.
     * @param category Optional category
     * @param label Optional label
     */
    public static void reportEvent(String event, String category, String label){
        try {
            manager.sendEvent(event,category,label);
        } catch( Exception ex ) {
        }
    }



}
