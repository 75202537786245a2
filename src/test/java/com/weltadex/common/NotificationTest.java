/*
 * Tests how notifications are posted. A known product code gets its own title and opens that
 * product's activity, while an unknown code keeps the given title and opens the launcher through
 * ACTION_MAIN. Both use the app's channel and the fv_notification_icon drawable. An alarm
 * broadcast is also expected to post its message under id 42 on a high-importance channel.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.weltadex.dash.actclient.DashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final DashApplication app = DashApplication.getInstance();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Reads the intent saved in the notification's content PendingIntent, which is what a tap
     * would open.
     */
    private Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void knownProductOpensItsActivityWithItsTitleOthersTheLauncher() throws Exception {
        // Product AVV with a null title under id 7 should get the title "VPN" and open
        // MainActivity.
        NotificationHelper.notify(app, "AVV", "hello", null, 0, 7);
        Notification mapped = shadowOf(manager).getNotification(7);
        assertEquals("VPN", shadowOf(mapped).getContentTitle());
        assertEquals("openvpn.vpn.MainActivity", opens(mapped).getComponent().getClassName());
        assertEquals("notification_channel", mapped.getChannelId());
        assertEquals(app.getResources().getIdentifier("fv_notification_icon", "drawable", app.getPackageName()),
                mapped.getSmallIcon().getResId());

        // An unknown product keeps the title it was given, "Title", and opens the launcher by
        // action.
        NotificationHelper.notify(app, "XYZ", "other", "Title", 0, 8);
        Notification launcher = shadowOf(manager).getNotification(8);
        assertEquals("Title", shadowOf(launcher).getContentTitle());
        assertEquals(Intent.ACTION_MAIN, opens(launcher).getAction());
    }

    @Test
    public void alarmBroadcastPostsItsMessage() {
        app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class)
                .putExtra("productCode", "AVV").putExtra("message", "Your VPN is waiting"));
        // The broadcast is delivered on the main looper, so it has to be idled before the receiver
        // has run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(manager).getNotification(42);
        assertEquals("Your VPN is waiting", shadowOf(posted).getContentText());
        // The channel itself must have high importance, not only the notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(DashApplication.NOTIFICATION_CHANNEL).getImportance());
    }
}
