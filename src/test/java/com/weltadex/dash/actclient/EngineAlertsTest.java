/*
 * Drives the alert handler against a real launcher activity under Robolectric. It checks the
 * new-release dialog, the update flags that its three buttons set, and whether generic alerts
 * appear as a dialog or a toast. The handler is obtained once and reused, so each later step
 * depends on the flags left by the previous click. Every alert call is followed by idling the main
 * looper, because the dialog or toast is only posted there and would not exist yet otherwise.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import openvpn.vpn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineAlertsTest {
    @Test
    public void newReleaseDialogButtonsSetTheUpdateFlagsAndGenericAlertsShow() {
        DashApplication app = DashApplication.getInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ActAlertHandler alerts = ActAlertHandler.getInstance(main, app);

        alerts.alertNewRelease("Version 2 is out", "http://download.example/vpn.apk");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage());
        // The neutral button turns off notifying but leaves update checks on.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.isNotifyUpdateEnabled());
        assertTrue(app.isCheckUpdateEnabled());

        // With notifying off the next release is not shown.
        alerts.alertNewRelease("Version 3 is out", "http://download.example/vpn.apk");
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the old one, which shows that no dialog was created for the
        // suppressed release.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());

        app.setNotifyUpdateEnabled(true);
        alerts.alertNewRelease("Version 3 is out", "http://download.example/vpn.apk");
        ShadowLooper.idleMainLooper();
        AlertDialog next = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button turns off both notifying and checking.
        next.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.isNotifyUpdateEnabled());
        assertFalse(app.isCheckUpdateEnabled());

        app.setNotifyUpdateEnabled(true);
        alerts.alertNewRelease("Version 4 is out", "http://download.example/vpn.apk");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts a view intent on the release link, which is read back from
        // the launcher's queue of started activities.
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://download.example/vpn.apk", download.getDataString());

        // A generic alert is a dialog while an activity is visible, else a toast.
        alerts.showAlert("Server changed");
        ShadowLooper.idleMainLooper();
        assertEquals("Server changed", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());

        // Pausing and stopping leaves no visible activity, and that switches generic alerts to a
        // toast.
        controller.pause().stop();
        alerts.showAlert("Reconnecting");
        ShadowLooper.idleMainLooper();
        assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());

        // A recreated launcher takes over the alerts: they show on the new activity.
        controller.destroy();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        alerts.alertNewRelease("Version 5 is out", "http://download.example/vpn.apk");
        ShadowLooper.idleMainLooper();
        // The dialog's context is a wrapper, so its base context is the one compared against the
        // new activity. The handler itself was built with the destroyed activity.
        assertEquals(recreated, ((ContextWrapper) ShadowAlertDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
