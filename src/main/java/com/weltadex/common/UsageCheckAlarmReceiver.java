/*
 * Alarm target that forwards to UsageCheckService. It fills in the app name, the hard and soft
 * limit messages and the icon resource id, using the intent's extras where present and the app
 * label or the default messages where not, and queues the work on the service.
 */
package com.weltadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

public class UsageCheckAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 987654;

    public static final String DEF_HARD_LIMIT_MSG = "Saving Battery, open the app to reconnect VPN.";
    public static final String DEF_SOFT_LIMIT_MSG = "Uninterrupted VPN time is expiring soon. Please open the app to keep VPN connected.";
    /**
     * Uses the label resource when the manifest sets one (labelRes non-zero), otherwise the plain
     * label text.
     */
    private static String getApplicationName(android.content.Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        int stringId = ai.labelRes;
        return stringId == 0 ? ai.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, UsageCheckService.class);

        String appName = intent.getStringExtra("appName");
        if (appName == null) appName = getApplicationName(context);
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        if (hardLimitMsg == null) hardLimitMsg = DEF_HARD_LIMIT_MSG;
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        if (softLimitMsg == null) softLimitMsg = DEF_SOFT_LIMIT_MSG;
        int resId = intent.getIntExtra("appIconResId", 0);

        // Defaults are resolved here, so the service receives every message extra already filled
        // in.
        serviceIntent.putExtra("appName", appName);
        serviceIntent.putExtra("hardLimitMsg", hardLimitMsg);
        serviceIntent.putExtra("softLimitMsg", softLimitMsg);
        serviceIntent.putExtra("appIconResId", resId);

        UsageCheckService.enqueueWork(context, serviceIntent);
    }
}
