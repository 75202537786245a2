/*
 * Sets up the process-wide services at start and serves the ad screens as their IAppHelper.
 * onCreate registers for activity callbacks, gives ActAPI its class name, creates the notification
 * channel, and initialises AppConfig with an id derived from ANDROID_ID. It then starts analytics,
 * ad blocking, the proxy service, the repeating usage-check alarm and the network callback.
 * Activity callbacks keep the front activity, the latest MainActivity and a count of started
 * activities in static fields, which connectAfterAdChain and isActivityVisible read. The VPN
 * intent flags and ad state share the AdNetworkManager.AD_MGR_PREFS store, while the update flags
 * live in a separate dash_settings store.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import com.weltadex.adblock.AdBlocker;
import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.UsageCheckAlarmReceiver;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;

import openvpn.vpn.AppVpnService;
import openvpn.vpn.MainActivity;
import openvpn.vpn.R;

/**
 * The application: starts the engine's proxy service, the app config, analytics, ad blocking and
 * the usage check, tells the proxy and the VPN about network changes, keeps the update flags,
 * knows which activity is in front, and is the app helper of the ad screens.
 */
public class DashApplication extends Application implements IAppHelper, Application.ActivityLifecycleCallbacks {
    /**
     * Used twice at start: in the codec-id derivation for AppConfig and as the analytics product
     * code, which becomes the category of events sent without one.
     */
    public static final String PRODUCT_CODE = "AVV";
    public static final String NOTIFICATION_CHANNEL = "notification_channel";
    /**
     * Preference key, in the ad-manager store, for whether the user wants the VPN up: connectVpn
     * sets it true and disconnectVpn sets it false.
     */
    public static final String VPN_SHOULD_BE_CONNECTED = "vpnShouldBeConnected";
    /**
     * Holds seconds since the epoch at the last connectVpn call, stored as a long.
     */
    public static final String VPN_CONNECT_START_TIME = "vpn_connect_start_time";
    /**
     * Fifteen minutes, used both as the delay before the first usage check and as the period
     * between later checks.
     */
    private static final long USAGE_CHECK_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final String SETTINGS = "dash_settings";
    /**
     * Both update flags read as true until they are first written.
     */
    private static final String CHECK_UPDATE = "check_update_enabled";
    private static final String NOTIFY_UPDATE = "notify_update_enabled";

    /**
     * Set at the top of onCreate, so getInstance returns null only before the application has been
     * created.
     */
    private static DashApplication instance;
    // One per process, as the application is.
    private static Activity currentActivity;
    // The launcher, whose onActivityResult takes the VPN permission result.
    private static Activity launcher;
    /**
     * Incremented on each activity start and decremented on each stop, so it counts activities
     * between onStart and onStop.
     */
    private static int visibleActivities;

    public static DashApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls below, so getInstance already works while they run.
        instance = this;
        // Registered before any activity can be created, so currentActivity and launcher are
        // tracked from the first screen.
        registerActivityLifecycleCallbacks(this);
        ActAPI.setApplicationClass(DashApplication.class.getName());
        // Created before any service is started below, so the channel exists before anything can
        // post to it.
        createNotificationChannel();

        // A device without an ANDROID_ID gets the padded blank id.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // AppConfig is keyed by the codec id that ActProxyService derives from the device id and
        // product code, and it is set up before analytics, ad blocking and the proxy start.
        AppConfig.init(this, ActProxyService.getCodecId(androidId == null ? "" : androidId, PRODUCT_CODE));
        ActAnalytics.init(this, PRODUCT_CODE);
        new AdBlocker().init(this);
        // The proxy starts here without extras; networkChanged later starts it again with the
        // connectivity-change extra.
        startService(new Intent(this, ActProxyService.class));
        scheduleUsageCheck();
        // Registered after the proxy service is started, so the first network notice finds that
        // service already running.
        watchNetwork();
    }

    /** Network changes reach the engine's proxy and bring the VPN back to its intended state. */
    private void watchNetwork() {
        // registerDefaultNetworkCallback calls onAvailable right away when a default network
        // already exists, so both services get a first notice at app start.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                // Fires when the default network goes away; the VPN service then receives
                // connectivity false.
                networkChanged(false);
            }
        });
    }

    /**
     * Both services are started, not bound: the proxy receives ActAPI.CONNECTIVITY_CHANGE under
     * "network", and the VPN service receives the boolean "connectivity".
     */
    private void networkChanged(boolean connected) {
        startService(new Intent(this, ActProxyService.class).putExtra("network", ActAPI.CONNECTIVITY_CHANGE));
        startService(new Intent(this, AppVpnService.class).putExtra("connectivity", connected));
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions skip this
        // step and need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void scheduleUsageCheck() {
        Intent intent = new Intent(this, UsageCheckAlarmReceiver.class);
        intent.putExtra("appIconResId", R.drawable.fv_notification_icon);
        // With the receiver's fixed REQUEST_CODE and FLAG_UPDATE_CURRENT, each app start reuses
        // the same PendingIntent and updates its extras, and setting an alarm again with an equal
        // PendingIntent replaces the earlier alarm rather than adding one.
        PendingIntent pending = PendingIntent.getBroadcast(this, UsageCheckAlarmReceiver.REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system batch firings; RTC_WAKEUP wakes the device for them.
        // The first check comes fifteen minutes after the app starts.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + USAGE_CHECK_INTERVAL_MS,
                USAGE_CHECK_INTERVAL_MS, pending);
    }

    /** Connects the VPN, asking the activity for the user's VPN permission when it is missing. */
    public void connectVpn(Activity activity) {
        // The intent flag and the start time are written before ActAPI starts the VPN, so they are
        // already stored while the permission request is pending.
        saveAppPreference(VPN_SHOULD_BE_CONNECTED, true);
        saveAppPreference(VPN_CONNECT_START_TIME, System.currentTimeMillis() / 1000);
        ActAPI.startVpn(this, activity, AppVpnService.class);
    }

    public void disconnectVpn() {
        // Only the intent flag changes here; VPN_CONNECT_START_TIME keeps the last connect time.
        saveAppPreference(VPN_SHOULD_BE_CONNECTED, false);
        ActAPI.stopVPN();
    }

    // Update alerts (ActAlertHandler)

    public boolean isActivityVisible() {
        // When one activity opens another, the new one's onStart comes before the old one's
        // onStop, so the count stays above zero during the switch.
        return visibleActivities > 0;
    }

    /**
     * A store separate from the ad-manager preferences; in this class it holds only the two update
     * flags.
     */
    private SharedPreferences settings() {
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public boolean isCheckUpdateEnabled() {
        return settings().getBoolean(CHECK_UPDATE, true);
    }

    public void setCheckUpdateEnabled(boolean enabled) {
        settings().edit().putBoolean(CHECK_UPDATE, enabled).apply();
    }

    public boolean isNotifyUpdateEnabled() {
        return settings().getBoolean(NOTIFY_UPDATE, true);
    }

    public void setNotifyUpdateEnabled(boolean enabled) {
        settings().edit().putBoolean(NOTIFY_UPDATE, enabled).apply();
    }

    // Activity tracking

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on create as well as on resume, so a new activity counts as current from its first
        // callback.
        currentActivity = activity;
        if (activity instanceof MainActivity) {
            // Only a MainActivity becomes the launcher, and the most recently created one replaces
            // any earlier one.
            launcher = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        visibleActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        visibleActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Each field is cleared only when it still points to the destroyed activity, so a newer
        // activity set in the meantime is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        if (launcher == activity) {
            launcher = null;
        }
    }

    // IAppHelper: the ad managers share the preferences that UsageCheckService reads.

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public Activity getCurrentActivity() {
        // Null when no activity has been created yet, or when the last current one was destroyed
        // and no other has resumed since.
        return currentActivity;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * The ad-manager store named by AdNetworkManager.AD_MGR_PREFS; the preference getters and
     * setters and storeIncompleteAdSequence all use it.
     */
    private SharedPreferences appPreferences() {
        return getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public long getAppPreference(String key, long defValue) {
        return appPreferences().getLong(key, defValue);
    }

    @Override
    public void saveAppPreference(String key, long value) {
        appPreferences().edit().putLong(key, value).apply();
    }

    @Override
    public void saveAppPreference(String key, boolean value) {
        appPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Not part of IAppHelper; it is the boolean counterpart for reading flags such as
     * VPN_SHOULD_BE_CONNECTED.
     */
    public boolean getAppPreference(String key, boolean defValue) {
        return appPreferences().getBoolean(key, defValue);
    }

    @Override
    public void setAdView(Activity adActivity) {
        // The other ad-screen helpers look up skip_btn and ad_progress in this layout, so they
        // find their views only after this call.
        adActivity.setContentView(R.layout.activity_ad);
    }

    @Override
    public void showSkipButton(Activity adActivity) {
        adActivity.findViewById(R.id.skip_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress(Activity adActivity) {
        adActivity.findViewById(R.id.ad_progress).setVisibility(View.GONE);
    }

    @Override
    public void showOptionToBuy(Activity adActivity) {
        // The paywall is shown by opening MainActivity with EXTRA_SHOW_PAYWALL set; the ad screen
        // is left in place.
        Intent intent = new Intent(adActivity, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_PAYWALL, true);
        adActivity.startActivity(intent);
    }

    @Override
    public ImageButton setDefaultAdView(Activity defaultAdActivity, boolean partOfAdChain) {
        defaultAdActivity.setContentView(R.layout.activity_default_ad);
        // Returned so the caller can attach the click handler and change the button's visibility.
        ImageButton close = defaultAdActivity.findViewById(R.id.default_ad_close);
        // In an ad chain the close button shows once the chain's ads are done.
        close.setVisibility(partOfAdChain ? View.GONE : View.VISIBLE);
        return close;
    }

    @Override
    public void processAdResult(AdNetworkManager.AdType adType, boolean rewardedComplete) {
        AdViewManager.getInstance().processAdResult(adType, rewardedComplete);
    }

    @Override
    public void rewardRecorded() {
        // RewardManager rounds the remaining time up to whole minutes, so 61 seconds left shows as
        // "2 minutes".
        UtilMethods.showToast(this, "Ad-free VPN time: "
                + RewardManager.getInstance(this).getRewardedMinutesRemaining() + " minutes");
    }

    @Override
    public void storeIncompleteAdSequence(int totalAds, int adsWatched) {
        // Both counts are written in one edit. For example, a chain of 3 stopped after 1 ad stores
        // a total of 3 and watched 1.
        appPreferences().edit().putInt("incomplete_ads_total", totalAds)
                .putInt("incomplete_ads_watched", adsWatched).apply();
    }

    /** The ad slider: the in-house ad screen runs the ads due before connecting, then connects. */
    @Override
    public void showAdOptionsAndConnect() {
        // The same count goes as both the second and the third argument. With no config, the call
        // is startAdChain(30, 1, 1, 1).
        int ads = AppConfig.getInt(AppConfig.VPN_MAX_ADS_ON_CONNECT, 1);
        AdViewManager.getInstance().startAdChain(AppConfig.getInt(AppConfig.COMMERCIAL_BREAK_REWARD_MINUTES, 30),
                ads, ads, 1);
    }

    /** The chain's screen stays in front; the launcher asks for the VPN permission when it is missing. */
    @Override
    public void connectAfterAdChain() {
        // launcher is the latest MainActivity still alive; onActivityCreated sets it and
        // onActivityDestroyed clears it.
        connectVpn(launcher);
    }

    private String resource(String name) {
        // getIdentifier returns 0 for a name the app does not define, and that becomes null here
        // instead of reaching getString. So each getter below returns null for an ad network whose
        // string is absent.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? null : getString(id);
    }

    @Override
    public String getResource_admob_interstitial_ad_unit_id() {
        return resource("admob_interstitial_ad_unit_id");
    }

    @Override
    public String getResource_admob_rewarded_ad_unit_id() {
        return resource("admob_rewarded_ad_unit_id");
    }

    @Override
    public String getResource_adincube_interstitial_ad_unit_id() {
        return resource("adincube_interstitial_ad_unit_id");
    }

    @Override
    public String getResource_appodeal_asset_key() {
        return resource("appodeal_asset_key");
    }

    @Override
    public String getResource_fb_interstitial_ad_unit_id() {
        return resource("fb_interstitial_ad_unit_id");
    }

    @Override
    public String getResource_hyprmx_interstitial_ad_unit_id() {
        return resource("hyprmx_interstitial_ad_unit_id");
    }

    @Override
    public String getResource_hyprmx_rewarded_ad_unit_id() {
        return resource("hyprmx_rewarded_ad_unit_id");
    }

    @Override
    public String getResource_ironsource_app_key() {
        return resource("ironsource_app_key");
    }

    @Override
    public String getResource_mopub_interstitial_ad_unit_id() {
        return resource("mopub_interstitial_ad_unit_id");
    }

    @Override
    public String getResource_mopub_rewarded_ad_unit_id() {
        return resource("mopub_rewarded_ad_unit_id");
    }

    @Override
    public String getResource_ogury_asset_key() {
        return resource("ogury_asset_key");
    }

    @Override
    public String getResource_tapdaq_application_id() {
        return resource("tapdaq_application_id");
    }

    @Override
    public String getResource_tapdaq_client_key() {
        return resource("tapdaq_client_key");
    }

    @Override
    public String getResource_tapdaq_interstitial_static_ad_unit_id() {
        return resource("tapdaq_interstitial_static_ad_unit_id");
    }

    @Override
    public String getResource_tapdaq_interstitial_video_ad_unit_id() {
        return resource("tapdaq_interstitial_video_ad_unit_id");
    }

    @Override
    public String getResource_tapdaq_rewarded_ad_unit_id() {
        return resource("tapdaq_rewarded_ad_unit_id");
    }
}
