/*
 * Holds the app's remote configuration as one static JSON object and serves typed reads of it by
 * key, each falling back to the caller's default when there is no config, the key is missing or
 * the value has the wrong type. init must run first: it records the device id and app version,
 * opens a private preferences file, starts an asynchronous fetch from the control plane and, until
 * that fetch answers, uses the last cached copy. A successful fetch is stored in preferences as
 * JSON text and then read back into memory, and the fetch time is saved so later non-forced
 * refreshes can be throttled. All state is static and shared by every caller.
 */
package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without creating instances, and init sets up state
 * that every other method depends on.
 */
public class AppConfig {

    /**
     * Each constant is a key name that callers pass to getBoolean, getInt or another getter; a key
     * the server leaves out just yields the caller's default.
     */
    public static final String ACCELERATION_STATE = "acceleration_state";
    public static final String ADBLOCK_STATE = "adblock_state";
    public static final String AD_START = "ad_start";
    public static final String DISABLE_AUTO_ADS = "disable_auto_ads";
    public static final String ENABLE_PRIMARY_VENDOR_OVERRIDE = "enable_primary_vendor_override";
    public static final String ENABLE_FALLBACK_VENDOR_OVERRIDE = "enable_fallback_vendor_override";
    public static final String ENABLE_COMMERCIAL_BREAK_CONNECT = "enable_commercial_break_connect";
    public static final String ENABLE_REWARDED_ADS = "enable_rewarded_ads";
    public static final String ENABLE_REWARDED_FALLBACK = "enable_rewarded_fallback";
    public static final String USE_CONTROLLER_IPS = "use_controller_ips";
    public static final String CUSTOM_BANNER = "custom_banner";
    public static final String SHOW_REWARDED_FOR_INTERSTITIAL = "show_rewarded_for_interstitial";
    public static final String COMMERCIAL_BREAK_AUTO_CLOSE = "commercial_break_auto_close";
    public static final String FORCE_REWARD_NORMAL_ADS = "force_reward_normal_ads";
    public static final String SHOULD_NOT_PAYWALL_ACCELERATE = "should_not_paywall_accelerate";
    public static final String SHOULD_NOT_PAYWALL_ADBLOCK = "should_not_paywall_adblock";
    public static final String SHOULD_NOT_PAYWALL_SERVICES = "should_not_paywall_services";
    public static final String BACKGROUND_AD_ENABLED = "background_ad_enabled";
    public static final String APP_CONFIG_FROM_CONTROLLER = "app_config_from_controller";

    public static final String ADINFO_INTERVAL_START = "ad_info_interval_start";
    public static final String ADINFO_INTERVAL_MAX = "ad_info_interval_max";
    public static final String ADINFO_INTERVAL_INC_FACTOR = "ad_info_interval_inc_factor";
    public static final String ADINFO_VIEW_TIMESTAMP = "last_adinfo_view_timestamp";
    public static final String AD_INTERVAL = "ad_interval";
    public static final String AD_PRELOAD_INTERVAL = "ad_preload_interval";
    public static final String AD_ATTEMPT_TIMEOUT = "ad_attempt_timeout";
    public static final String AD_VIEW_TIMESTAMP = "last_ad_view_timestamp";
    public static final String APP_RATING_INTERVAL = "app_rating_interval";
    public static final String APP_RATING_START = "app_rating_start";
    public static final String APP_RATING_VIEW_TIMESTAMP = "last_app_rating_view_timestamp";
    public static final String BACKGROUND_AD_INTERVAL = "background_ad_interval";
    public static final String COMMERCIAL_BREAK_DURATION = "commercial_break_duration";
    public static final String COMMERCIAL_BREAK_ADS_MAX = "commercial_break_ads_max";
    public static final String COMMERCIAL_BREAK_AD_AGE_MAX = "commercial_break_ad_age_max";
    public static final String COMMERCIAL_BREAK_REWARD_MINUTES = "commercial_break_reward_minutes";
    public static final String MIN_LAUNCHES_AD_RATING_PROMPT = "min_launches_for_rating_prompt";
    public static final String NEXT_ADINFO_INTERVAL = "next_adinfo_interval";
    public static final String NEXT_APP_RATING_INTERVAL = "next_app_rating_interval";
    public static final String INTERSTITIAL_REWARD_MINUTES = "interstitial_ad_reward_minutes";
    public static final String INTERSTITIAL_MINUTES_CYCLE = "interstitial_ad_reward_minutes_cycle";
    public static final String REWARD_MINUTES_CYCLE = "reward_minutes_cycle";
    public static final String SHARE_REWARD_MINUTES = "shared_reward_minutes";
    public static final String MAX_DAILY_CLIENT_ANALYTICS = "max_daily_client_analytics";
    public static final String MAX_SINGLE_REWARD_MINUTES = "max_single_reward_minutes";
    public static final String MAX_SESSION_REWARD_MINUTES = "max_session_reward_minutes";
    public static final String FIRST_VIEW_REWARD_MINUTES = "first_view_reward_minutes";
    public static final String SKIP_AD_TIMEOUT = "skip_ad_timeout";
    public static final String AD_SLIDER_CONFIG = "ad_slider_configuration";
    public static final String USAGE_BYTES_FROM = "usage_bytes_from";
    public static final String USAGE_BYTES_FROM_IFACE = "interface";
    public static final String USAGE_BYTES_FROM_VPN = "vpn";
    public static final String USAGE_SOFT_LIMIT_MSG = "soft_limit_msg";
    public static final String USAGE_HARD_LIMIT_MSG = "hard_limit_msg";
    public static final String USAGE_SOFT_LIMIT = "soft_limit";
    public static final String USAGE_HARD_LIMIT = "hard_limit";
    /**
     * refreshAppConfig reads this key from the current config as a number of seconds between
     * non-forced refreshes; zero or a missing key turns the throttle off.
     */
    public static final String CONFIG_REFRESH_INTERVAL = "config_refresh_interval";
    /**
     * Kept in the preferences file rather than in the config, so it outlives each config
     * replacement; it holds epoch seconds of the last successful refresh.
     */
    public static final String LAST_CONFIG_REFRESH_TIMESTAMP = "last_config_refresh_timestamp";
    public static final String PRIMARY_AD_VENDOR = "primary_ad_vendor";
    public static final String FALLBACK_AD_VENDOR = "fallback_ad_vendor";
    public static final String OVERRIDE_PRIMARY_VENDOR = "override_primary_vendor";
    public static final String OVERRIDE_FALLBACK_VENDOR = "override_fallback_vendor";
    public static final String PROBE_URL = "probe_url";
    /**
     * saveAppConfig checks this key against the old config before replacing it.
     */
    public static final String VPN_TIMEOUT_INTERVAL = "vpn_periodic_timeout_interval";
    public static final String VPN_GRACE_PERIOD_MSG = "vpn_grace_period_msg";
    public static final String VPN_AUTO_DISCONNECT_MSG = "vpn_periodic_timeout_msg";
    public static final String VPN_AUTO_DISCONNECT_GRACE_PERIOD = "vpn_auto_disconnect_grace_period";
    public static final String VPN_AD_FETCH_CRITERIA = "vpn_ad_fetch_criteria";
    public static final String VPN_MAX_ADS_ON_CONNECT = "vpn_max_ads_on_connect";
    public static final String VPN_MAX_ADS_ON_DISCONNECT = "vpn_max_ads_on_disconnect";
    public static final String VPN_MIN_SESSION_SECONDS = "vpn_min_session_seconds";
    public static final String MAX_AD_BURST_COUNT = "max_ad_burst_count";
    public static final String MAX_AD_BURST_DURATION = "max_ad_burst_duration";
    public static final String LAST_AD_ATTEMPT_BYTES = "last_ad_attempt_bytes";
    public static final String SPEEDTEST_URL = "speedtest_url";
    public static final String CUSTOM_MAX_REWARD_MINUTES = "custom_max_reward_minutes";
    public static final String MAX_ACCELS_TO_SHOTGUN = "max_accels_to_shotgun";

    public static final String MSG_TO_NOTIFY = "msg_to_notify";
    public static final String REWARDED_NETWORKS = "rewarded_networks";
    public static final String INTERSTITIAL_NETWORKS = "interstitial_networks";
    public static final String ADMOB_REWARDED_ADUNIT_ID = "admob_rewarded_id";
    public static final String ADMOB_INTERSTITIAL_ADUNIT_ID = "admob_interstitial_id";
    public static final String HYPRMX_REWARDED_ADUNIT_ID = "hyprmx_app_id";
    public static final String HYPRMX_INTERSTITIAL_ADUNIT_ID = "hyprmx_app_id";
    public static final String TAPDAQ_APPLICATION_ID = "tapdaq_application_id";
    public static final String TAPDAQ_CLIENT_KEY = "tapdaq_client_key";
    public static final String TAPDAQ_REWARDED_ADUNIT_ID = "tapdaq_rewarded_id";

    public static final String BANNER_CONFIG_KEY = "primary_banner_ads_vendor";
    public static final String BANNER_ADMOB_VALUE = "admob";
    public static final String BANNER_ADINCUBE_VALUE = "adincube";
    public static final String ADINCUBE_INTERSTITIAL_ADUNIT_ID = "adincube_interstitial_id";

    public static final String MOPUB_REWARDED_ADUNIT_ID = "mopub_rewarded_id";
    public static final String MOPUB_INTERSTITIAL_ADUNIT_ID = "mopub_interstitial_id";

    public static final String IRONSOURCE_APP_KEY = "ironsrc_app_key";
    public static final String TAPDAQ_INTERSTITIAL_STATIC_ADUNIT_ID = "tapdaq_interstitial_static_id";
    public static final String TAPDAQ_INTERSTITIAL_VIDEO_ADUNIT_ID = "tapdaq_interstitial_video_id";

    public static final String APPODEAL_APP_KEY = "appodeal_app_key";
    public static final String FACEBOOK_INTERSTITIAL_ADUNIT_ID = "facebook_interstitial_id";
    public static final String OGURY_ASSET_KEY = "ogury_asset_key";

    public static final String INHOUSE_AD_URL = "inhouse_ad_url";
    public static final String INHOUSE_AD_URL_NUMBER = "inhouse_ad_url_number";
    public static final String DEFAULT_INHOUSE_AD_URL = "http://content.vendor.example/inhouse/AFV/";
    public static final String ADDITIONAL_AD_VENDORS = "additional_ad_vendors";
    public static final String INHOUSE_BANNER_CONFIG = "inhouse_banner_config";
    public static final String ADCOLONY_APP_ID = "adcolony_app_id";
    public static final String ADCOLONY_ZONE_ID = "adcolony_zone_id";
    public static final String PAYPAL_PURCHASE_URL = "paypal_purchase_url";
    public static final String STRIPE_PURCHASE_URL = "stripe_purchase_url";
    public static final String BITCOIN_PURCHASE_URL = "bitcoin_purchase_url";
    public static final String BROWSER_DEFAULT_HOMEPAGE = "browser_default_homepage";
    public static final String PAYPAL_PURCHASE_PLANS = "paypal_purchase_plans";
    public static final String STRIPE_PURCHASE_PLANS = "stripe_purchase_plans";
    public static final String BITCOIN_PURCHASE_PLANS = "bitcoin_purchase_plans";

    public static final String GEOIP_URL_AFTER_CONNECT = "geoip_url_after_connect";
    public static final String GEOIP_URL_AFTER_DISCONNECT = "geoip_url_after_disconnect";

    /**
     * Created once by the first init call and reused after that; loadAppConfig and
     * refreshAppConfig dereference it, so both need init to have run.
     */
    private static SharedPreferences appConfigPrefs;
    /**
     * Replaced with a new Volley queue on every init call; refreshAppConfig adds its requests
     * here.
     */
    private static RequestQueue queue;

    // Analytics
    public static final String ANALYTICS_KOCHAVA = "kochava";
    public static final String ANALYTICS_FLURRY = "flurry";
    public static final String ANALYTICS_GA = "google_analytics";
    public static final String ANALYTICS_FIREBASE = "firebase_analytics";
    public static final String ANALYTICS_KEY = "analytics_delegate";

    // Attribution
    public static final String DIRECT_SHARE_LINK_IOS = "direct_share_link_ios";
    public static final String DIRECT_SHARE_LINK_ANDROID = "direct_share_link_android";

    public static final String DISABLE_ACTCLIENT_ANALYTICS = "disable_actclient_analytics";

    // Notification

    public static final String LOCAL_NOTIF_INTERVAL = "local_notif_interval";
    public static final String LAST_LOCAL_NOTIF_TIMESTAMP = "last_local_notif_timestamp";

    public static final String NOTIF_ACTION_USAGE = "Improve the performance";
    public static final String NOTIF_ACTION_DASHBOARD = "accelerate";

    public static final String REWARD_CONSUME_TYPE = "reward_consume_type";
    /**
     * isInDebugAdMode reads this key as an int, and any non-zero value turns that mode on.
     */
    public static final String DEBUG_AD_NETWORK = "DEBUG_AD_NETWORK";
    public static final String DISABLE_AD_MODE = "disable_ad_mode";

    public static final String SHOULD_ENABLE_SERVICES = "show_service_selector";
    public static final String SHOULD_PAYWALL_REGIONS = "should_paywall_regions";

    public static final String HAS_RATED_APP_KEY = "hasRatedApp";

    private static final String TAG = "AppConfig";
    /**
     * Expands to "AppConfig is not inited. Call AppConfig.init()".
     */
    private static final String MSG_CONFIG_NOT_INITED = TAG + " is not inited. Call AppConfig.init()";

    /**
     * Name of the private preferences file that holds the cached config and the refresh timestamp.
     */
    private static final String APP_CONFIG_PREFS = "app_config";
    /**
     * Preference key under which the whole config object is stored as one JSON string.
     */
    private static final String GLOBAL_APP_CONFIG_KEY = "global_app_config";

    /**
     * Stays null until init reads a positive versionCode; only then is an app_version parameter
     * added to the request URL.
     */
    private static String appVersion;
    /**
     * Set by init; a null value makes isInited report false and makes refreshAppConfig return
     * without sending a request.
     */
    private static String appUUID;
    /**
     * Null or empty until a config is loaded; every getter treats null as "use the default", and
     * an empty object simply has no keys.
     */
    private static JSONObject config;
    /**
     * Keys recorded by registerForConfigUpdate; as a set, it keeps each key only once.
     */
    private static Set<String> configsToNotify = new HashSet<>();

    /**
     * A missing key gives the default 0, so debug mode is off unless the config holds a non-zero
     * int under this key.
     */
    public static boolean isInDebugAdMode() {
        return getInt(DEBUG_AD_NETWORK, 0) != 0;
    }

    /**
     * True once init has run with a non-null uuid; this says nothing about whether any config has
     * been loaded yet.
     */
    public static Boolean isInited() {
        if (appUUID == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the default when there is no config, or when the key is missing or not readable as a
     * boolean, because the JSONException is swallowed and result keeps its initial value.
     */
    public static Boolean getBoolean(String key, boolean bDefault) {
        boolean result = bDefault;
        if (config == null) {
            return result;   
        }

        try {
            result = config.getBoolean(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same fallback pattern as getBoolean: a missing key or a non-numeric value leaves the default
     * in place.
     */
    public static double getDouble(String key, double dDefault) {
        double result = dDefault;
        if (config == null) {
            return result;
        }

        try {
            result = config.getDouble(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same fallback pattern; isInDebugAdMode and saveAppConfig both read through this method.
     */
    public static int getInt(String key, int iDefault) {
        int result = iDefault;
        if (config == null) {
            return result;
        }

        try {
            result = config.getInt(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Converts a config array to int[] only as a whole: if any element can't be read as an int the
     * caller's defaults come back, never a partly filled array.
     */
    public static int[] getIntArray(String key, int[] defaults) {
        int[] iIntArray;
        // Passing null as the default lets a null result mean "no config, missing key or not an
        // array".
        JSONArray jsIntArray = getJSArray(key, null);

        if (jsIntArray != null) {
            int iLen = jsIntArray.length();
            iIntArray = new int[iLen];

            for(int i = 0; i < iLen; i++) {
                try {
                    // With the array [3, 5, "x"], slots 0 and 1 fill and then the third element
                    // throws, so the defaults array is returned instead.
                    iIntArray[i] = jsIntArray.getInt(i);
                } catch (JSONException e) {
                    return defaults;
                }
            }

            return iIntArray;
        }
        else {
            return defaults;
        }
    }

    /**
     * Returns the live JSONArray held inside config, so changes a caller makes to it also change
     * the in-memory config until the next reload.
     */
    public static JSONArray getJSArray(String key, JSONArray jsDefault) {
        JSONArray result = jsDefault;
        if (config == null) {
            return result;
        }
        try {
            result = config.getJSONArray(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Like getJSArray, this returns the nested object held inside config, or the default when it
     * is absent or not an object.
     */
    public static JSONObject getJSONObject(String key, JSONObject defJSON) {
        JSONObject result = defJSON;
        if (config == null) {
            return result;
        }
        try {
            result = config.getJSONObject(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same fallback pattern as getInt, but the value is read as a long.
     */
    public static long getLong(String key, long lDefault) {
        long result = lDefault;
        if (config == null) {
            return result;
        }
        try {
            result = config.getLong(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same fallback pattern; an absent key yields strDefault, which may itself be null.
     */
    public static String getString(String key, String strDefault) {
        String result = strDefault;
        if (config == null) {
            return result;
        }

        try {
            result = config.getString(key);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Order matters: the uuid is set first because refreshAppConfig returns at once without it,
     * and the preferences must exist before the cache can be read.
     */
    public static void init(final Context context, String uuid) {
        // A null uuid is stored as given, which leaves isInited false and stops every later
        // refresh before any request is built.
        appUUID = uuid;

        try {
            // If the package lookup fails, the exception is swallowed and appVersion keeps its
            // earlier value, null on a first call.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = packageInfo.versionCode;

            if (version > 0) {
                // The versionCode is divided by 1000 as a double: 2345 becomes "2.345" and 1000
                // becomes "1.0".
                appVersion = Double.toString((double)version / 1000);
            }
        } catch(Exception e) {
        }

        if (appConfigPrefs == null) {
            appConfigPrefs = context.getSharedPreferences(APP_CONFIG_PREFS, Context.MODE_PRIVATE);
        }

        // Starting from an empty object rather than null lets the emptiness check below decide
        // whether to fall back to the cache.
        config = new JSONObject();

        queue = Volley.newRequestQueue(context);
        // Forced, so the refresh-interval throttle is skipped on startup.
        refreshAppConfig(context, true);
        // The request above is asynchronous; fall back to the cached config meanwhile
        if (config.length() == 0) {
            try {
                // If nothing was ever cached this sets config to null, and the getters then return
                // their defaults until a response arrives.
                config = loadAppConfig();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs init to have created appConfigPrefs; it returns null when no config was ever stored
     * and throws JSONException when the stored text doesn't parse.
     */
    public static JSONObject loadAppConfig() throws JSONException {
        JSONObject config = null;
        String appConfigStr = appConfigPrefs.getString(GLOBAL_APP_CONFIG_KEY, null);
        if (appConfigStr != null) {
            config = new JSONObject(appConfigStr);
        }

        return config;
    }

    /**
     * Non-forced form, which honours CONFIG_REFRESH_INTERVAL.
     */
    public static void refreshAppConfig(final Context context) {
        refreshAppConfig(context, false);
    }

    /**
     * Every failure is swallowed, both while building the request and in its callbacks, so the
     * config in memory stays as it was unless a response with status "ok" arrives.
     */
    public static void refreshAppConfig(final Context context, final Boolean bForceRefresh) {
        try {
            if (appUUID == null) {
                return;
            }

            // The throttle only applies when the current config defines a refresh interval; with
            // no config yet, every call sends a request.
            if (!bForceRefresh && (config != null) && config.has(CONFIG_REFRESH_INTERVAL)) {
                long lastConfigRefreshTimestamp = appConfigPrefs.getLong(LAST_CONFIG_REFRESH_TIMESTAMP, 0);
                int refreshInterval = config.optInt(CONFIG_REFRESH_INTERVAL);
                // With a last refresh at 1000 s, an interval of 3600 s and a current time of 4000
                // s, 4600 is greater than 4000, so the call returns without a request; a stored
                // timestamp of 0 means no refresh yet and never throttles.
                if (lastConfigRefreshTimestamp > 0 && refreshInterval > 0 && (lastConfigRefreshTimestamp + refreshInterval) > (System.currentTimeMillis()/1000)) {
                    return;
                }
            }

            // The uuid, and the version when known, are sent as query parameters to the control
            // plane's app_config endpoint.
            String urlStr = ActAPI.actGetControlPlane() + "/api/device/app_config?uuid=" + appUUID;
            if (appVersion != null) {
                urlStr += "&app_version=" + appVersion;
            }

            final StringRequest strRequest = new StringRequest
                    (Request.Method.GET, urlStr, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responce) {
                            try {
                                JSONObject jsObj = new JSONObject(responce);
                                String sStatus = jsObj.getString("status");
                                // The status is compared without regard to case; any other status
                                // leaves both the config and the timestamp untouched.
                                if (sStatus.equalsIgnoreCase("ok")) {
                                    // saveAppConfig compares with the old config, then
                                    // reloads it. This is written before the timestamp, so a
                                    // response that fails to parse never counts as a refresh for
                                    // the throttle above.
                                    saveAppConfig(jsObj.getJSONObject("config"));

                                    appConfigPrefs.edit().putLong(LAST_CONFIG_REFRESH_TIMESTAMP, (System.currentTimeMillis()/1000)).apply();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            // Volley runs the request in the background and delivers the response through the
            // listener above, which is why init can't rely on the result right away.
            queue.add(strRequest);
        }
        catch (Exception e) {
        }
    }

    /**
     * Keys are only recorded here; duplicates are dropped by the set.
     */
    public static void registerForConfigUpdate(String key) {
        if (!configsToNotify.contains(key)) {
            configsToNotify.add(key);
        }
    }

    /**
     * Replaces the whole config: any key missing from the new object is gone from memory
     * afterwards, not merged with the old values.
     */
    private static void saveAppConfig(JSONObject cfg) {
        if (cfg == null) {
            return;
        }

        ArrayList updatedKeys = new ArrayList<>();

        // -1 marks "absent", both in the new object and in the old one read below.
        int timeoutInterval = cfg.optInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
        if (timeoutInterval != -1) {
            // This must run before the save and reload, because getInt still reads the old config
            // at this point; old 300 and new 600 records the key, and no old value also records
            // it.
            int oldTimeoutInterval = AppConfig.getInt(AppConfig.VPN_TIMEOUT_INTERVAL, -1);
            if (oldTimeoutInterval == -1 || oldTimeoutInterval != timeoutInterval) {
                updatedKeys.add(AppConfig.VPN_TIMEOUT_INTERVAL);
            }
        }

        SharedPreferences.Editor editor = appConfigPrefs.edit();
        // The object is stored as JSON text; apply updates the in-memory preferences at once and
        // writes to disk later, so the reload below already sees the new string.
        editor.putString(GLOBAL_APP_CONFIG_KEY, cfg.toString());
        editor.apply();

        try {
            // Reading back from preferences makes the in-memory config match exactly what is
            // cached for the next start.
            config = loadAppConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
