/*
 * Alarm target that reads product code, message, title and icon id from the intent extras and
 * posts a notification with id 0, which NotificationHelper replaces with its default id; any
 * exception is printed and dropped.
 */
package com.weltadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "ScheduledNotifier";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String productCode = intent.getStringExtra("productCode");
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            int iconId = intent.getIntExtra("notifIconResId", 0);
            NotificationHelper.notify(context, productCode, message, title, iconId, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
