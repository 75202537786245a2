/*
 * Background job for users that UtilMethods.isFreeUser marks as free while the VPN is connected,
 * run each time UsageCheckAlarmReceiver queues it. It first checks how long the session has run
 * against "vpn_min_session_seconds", then checks bytes used since the last ad view against the
 * hard and soft limits. Crossing the time or hard limit posts a notification, clears the
 * "vpnShouldBeConnected" preference and stops the VPN; crossing the soft limit only notifies. Both
 * checks are skipped while rewarded ads are enabled and rewarded minutes remain. Notifications
 * share one tracker in the "admanager" preferences, which keeps a repeated message from being
 * shown again within the notification interval.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

/**
 * Checks the VPN usage of free users against the ad-free session time and the soft and hard
 * byte limits, posting local notifications and stopping the VPN when a limit is exceeded.
 * <p>This service is executed by the associated alarm receiver ({@link UsageCheckAlarmReceiver}).
 *
 * @see UsageCheckAlarmReceiver
 * @see AdViewManager
 */
public class UsageCheckService extends JobIntentService {
    private static final String TAG = "UsageCheckService";
    private static final int JOB_ID = 1;
    /**
     * Worked value: 50 * 1024 * 1000 = 51,200,000 bytes.
     */
    private static final int DEFAULT_SOFT_LIMIT_BYTES = 50 * 1024 * 1000; /* ~50m */
    /**
     * Worked value: 200 * 1024 * 1000 = 204,800,000 bytes, which still fits in an int.
     */
    private static final int DEFAULT_HARD_LIMIT_BYTES = 200 * 1024 * 1000; /* ~200m */
    // Minimum interval for repeated local notifications (if not specified) (currently 60m)
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 60 * 1000;
    /**
     * Preferences file read and written only when no app helper is registered with
     * AdNetworkManager.
     */
    private static final String APP_SETTINGS = "settings";

    /**
     * Opened lazily in onHandleWork; it holds the byte count recorded at the last ad view and the
     * last notification's message and timestamp.
     */
    private SharedPreferences adManagerSharedPref = null;
    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";

    /**
     * Enqueues the given work for this service.
     *
     * @param context the context
     * @param work    the intent
     */
    public static void enqueueWork(Context context, Intent work) {
        // Every request goes to the same job id, as JobIntentService requires for one service
        // class.
        enqueueWork(context, UsageCheckService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (adManagerSharedPref == null) {
            adManagerSharedPref = getApplicationContext().getSharedPreferences("admanager", Context.MODE_PRIVATE);
        }

        String appName = intent.getStringExtra("appName");
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        int appIconResId = intent.getIntExtra("appIconResId", 0);
        String softLimitMsgInTime = "Your Ad-Free time has been consumed. VPN has been disconnected.";

        // The time check runs first; each check repeats the free-user and VPN-connected test on
        // its own before doing anything.
        checkAdFreeVPNTimeConsumed(appName, softLimitMsgInTime, appIconResId);
        checkUsageFromInterface(appName, hardLimitMsg, softLimitMsg, appIconResId);
    }

    private boolean isFreeUser(int licenseState) {
        return UtilMethods.isFreeUser(licenseState);
    }

    private void checkAdFreeVPNTimeConsumed(String appName, String softLimitMsg, int appIconResId) {
        // Only free users with a connected VPN are checked.
        if ((!isFreeUser(ActAPI.getLicenseState()) || !ActAPI.isVpnConnected()))
            return;
        try {
            int rewardedAdsEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
            RewardManager rewardManager = RewardManager.getInstance(getApplicationContext());
            int remainingTime = rewardManager.getRewardedMinutesRemaining();
            // Remaining rewarded minutes stop the check only when rewarded ads are enabled in the
            // configuration.
            if ((rewardedAdsEnabled != 0) && remainingTime > 0) {
                return;
            }
            IAppHelper appHelper = AdNetworkManager.getAppHelper();
            // The start time is stored in seconds, so it is compared with the current time divided
            // by 1000.
            long vpnConnectStart = 0;
            if (appHelper != null) {
                vpnConnectStart = appHelper.getAppPreference("vpn_connect_start_time", 0L);
            } else {
                SharedPreferences sp = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
                vpnConnectStart = sp.getLong("vpn_connect_start_time", 0L);
            }
            long vpnMinSessionSecons = AppConfig.getLong("vpn_min_session_seconds", 60L);
            long nowTime = System.currentTimeMillis() / 1000;

            // A configured value of 0 turns this time check off.
            if (vpnMinSessionSecons != 0) {
                long elapsedTime = nowTime - vpnConnectStart;
                // Example: start 1,000 s, now 1,070 s and limit 60 s give 70 > 60, so the user is
                // notified, the VPN is marked as not wanted and it is stopped.
                if (elapsedTime > vpnMinSessionSecons) {
                    showNotification(appName, softLimitMsg, appIconResId);
                    clearShouldBeConnected(appHelper);
                    ActAPI.stopVPN();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Records that the VPN should stay off, in the app helper's preferences when one is registered,
     * else in the local "settings" file.
     */
    private void clearShouldBeConnected(IAppHelper appHelper) {
        if (appHelper != null) {
            appHelper.saveAppPreference("vpnShouldBeConnected", false);
        } else {
            SharedPreferences sp = getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("vpnShouldBeConnected", false);
            editor.apply();
        }
    }

    private void showNotification(String appName, String message, int appIconResId) {
        // Only an identical message, compared without regard to case, is subject to the interval;
        // a different message is shown right away.
        String lastNotifiedMsg = adManagerSharedPref.getString(LAST_NOTIFIED_MSG, null);
        boolean isSameMessage = lastNotifiedMsg != null && lastNotifiedMsg.equalsIgnoreCase(message);
        if (isSameMessage) {
            long lastNotifTimestamp = adManagerSharedPref.getLong("last_local_notif_timestamp", 0L);
            long localNotifInterval = AppConfig.getLong("local_notif_interval", 0L);
            if (0 == localNotifInterval) {
                localNotifInterval = DEFAULT_NOTIFICATION_INTERVAL;
            }
            // A timestamp of 0 means nothing has been recorded yet, so the notification goes
            // ahead.
            if (lastNotifTimestamp > 0) {
                long notificationInterval = System.currentTimeMillis() - lastNotifTimestamp;
                // Example: with the default 3,600,000 ms interval, the same message sent 30
                // minutes ago (1,800,000 ms) is skipped.
                if (notificationInterval < localNotifInterval) {
                    // same message was notified too recently, skip
                    return;
                }
            }
        }

        try {
            // A null product code makes the helper open the app's launch activity; the fixed id
            // 123456 means each notice from this service replaces the one before it.
            NotificationHelper.notify(getApplicationContext(), null, message, appName, appIconResId, 123456);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // maintain tracker preference
        adManagerSharedPref.edit().putLong("last_local_notif_timestamp", System.currentTimeMillis()).apply();
        adManagerSharedPref.edit().putString(LAST_NOTIFIED_MSG, message).apply();
    }

    private void checkUsageFromInterface(String appName, String hardLimitMsg, String softLimitMsg, int appIconResId) {
        if (!isFreeUser(ActAPI.getLicenseState()) || !ActAPI.isVpnConnected()) {
            return;
        }
        try {
            int rewardEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
            RewardManager rewardManager = RewardManager.getInstance(getApplicationContext());
            int remainingTime = rewardManager.getRewardedMinutesRemaining();
            if ((rewardEnabled != 0 && remainingTime > 0)) {
                return;
            }

            // check and calculate remaining usage
            long adViewedUsage = adManagerSharedPref.getLong("last_ad_view_bytes", 0L);
            long currentUsage = AdViewManager.getUsageBytes();

            // A usage counter at or below the stored baseline, for example after the counter
            // restarts, resets the baseline to the current value and ends this run.
            if (currentUsage <= adViewedUsage) {
                // reset
                AdViewManager.resetLastAdViewBytes(getApplicationContext(), currentUsage);
                return;
            }
            // Example: baseline 10,000,000 and current 70,000,000 give 60,000,000 bytes, which
            // passes the default soft limit (51,200,000) but not the hard limit (204,800,000), so
            // only the soft-limit notice is shown.
            long remainingBytes = currentUsage - adViewedUsage;

            long hardLimit = AppConfig.getLong("hard_limit", 0L);
            long limit = 0 == hardLimit ? DEFAULT_HARD_LIMIT_BYTES : hardLimit;
            // The hard limit is checked first, so one run posts at most one of the two byte-limit
            // messages.
            if (remainingBytes >= limit) {
                // consumed, disconnect!!!
                showNotification(appName, hardLimitMsg, appIconResId);
                clearShouldBeConnected(AdNetworkManager.getAppHelper());
                ActAPI.stopVPN();
                return;
            } else {
                long softLimit = AppConfig.getLong("soft_limit", 0L);
                limit = 0 == softLimit ? DEFAULT_SOFT_LIMIT_BYTES : softLimit;
                if (remainingBytes >= limit) {
                    showNotification(appName, softLimitMsg, appIconResId);
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }
}
