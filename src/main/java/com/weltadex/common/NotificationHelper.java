/*
 * Posts local notifications whose tap opens an activity chosen by product code: a code found in
 * activityClassMap opens that class, loaded by name, and any other code opens the app's launch
 * activity. A null title falls back to tittleMap for the same code, a non-positive icon falls back
 * to a drawable named "fv_notification_icon", and a non-positive id falls back to 42. Both maps
 * are public, mutable and static.
 */
package com.weltadex.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for local notifications.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    private static final int DEF_MESSAGE_NOTIFICATION_ID = 42;

    /**
     * Maps product codes to fully qualified activity class names that notify loads by reflection,
     * so each value must name a class that is present in the app.
     */
    public static final Map<String, String> activityClassMap = new HashMap<>();
    static {
        activityClassMap.put("ADV", "com.weltadex.dashvpn.DashVPNActivity");
        activityClassMap.put("ADN", "com.weltadex.dashnet.DashNetMainActivity");
        activityClassMap.put("ADE", "com.weltadex.corp.dashnet.DashNetMainActivity");

        activityClassMap.put("AFV", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFK", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFF", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AFU", "uniconvpn.vpn.MainActivity");
        activityClassMap.put("AUV", "uniconvpn.vpn.MainActivity");

        activityClassMap.put("AVV", "openvpn.vpn.MainActivity");
    }
    /**
     * Maps product codes to the title used when notify is given a null title.
     */
    public static final Map<String, String> tittleMap = new HashMap<>();
    static {
        tittleMap.put("ADV", "Dash VPN");
        tittleMap.put("ADN", "Dash Net");
        tittleMap.put("ADE", "Dash Net Enterprise");

        tittleMap.put("AFV", "Free VPN");
        tittleMap.put("AFF", "Free VPN France");
        tittleMap.put("AFU", "Free VPN US");
        tittleMap.put("AFK", "Free VPN UK");
        tittleMap.put("AUV", "Unicorn VPN");

        tittleMap.put("AVV", "VPN");
    }

    /**
     * Issues a notification according to parameters.
     *
     * @param context
     * @param productCode
     * @param message
     * @param title               when null, uses default app tittle.
     * @param notificationIconRes
     * @param notificationId      when 0, uses default.
     *
     * @throws ClassNotFoundException
     */
    public static void notify(Context context, String productCode, String message, String title, int notificationIconRes, int notificationId) throws ClassNotFoundException {
        // A null context or message ends the call quietly without posting anything.
        if (context == null || message == null) {
            return;
        }

        Intent activityIntent;
        // Lookup failures, such as a class name that cannot be loaded, are caught here, so the
        // method returns without posting instead of throwing.
        try {
            if (productCode != null
                && activityClassMap.containsKey(productCode)) {
                activityIntent = new Intent(context, Class.forName(activityClassMap.get(productCode)));
            } else {
                activityIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(
                    context.getApplicationContext().getPackageName());
            }
        } catch (Exception ex) {
            // swallow
            return;
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity, and in
        // that case nothing is posted.
        if (activityIntent == null) {
            return;
        }
        // With CLEAR_TOP and SINGLE_TOP, a running instance of the target activity is reused and
        // any activities above it are closed.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with UPDATE_CURRENT means each call overwrites the extras of the earlier
        // pending intent; ONE_SHOT makes the tap usable once, and IMMUTABLE sets the mutability
        // flag that Android 12 and later require.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (title == null) {
            title = tittleMap.get(productCode);
        }

        int notifIconId = 0;
        if (notificationIconRes > 0) {
            notifIconId = notificationIconRes;
        } else {
            // getIdentifier returns 0 when no drawable has this name.
            notifIconId = context.getResources().getIdentifier(
                "fv_notification_icon", "drawable", context.getPackageName());
            // From R.drawable.fv_notification_icon
        }

        // On Android 8.0 and later the notification appears only if a channel with the id
        // "notification_channel" has already been created.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(notifIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setChannelId("notification_channel")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        // Posting again with the same id replaces the earlier notification; for example, callers
        // that pass 0 all share id 42.
        if (notificationId <= 0) {
            notificationId = DEF_MESSAGE_NOTIFICATION_ID;
        }
        nm.notify(notificationId, builder.build());
    }
}
