/*
 * Shows messages from the native client as dialogs on the current activity, covering both
 * new-release notices and generic alerts. Each callback moves onto the main thread before touching
 * views. Each kind of dialog is kept in a static field that is reused while it is open. That field
 * is cleared when a button is pressed, when showing fails, or when getInstance sees a different
 * activity. New-release notices appear only while the application reports its activity visible and
 * update notifications enabled, and generic alerts fall back to a toast when the activity is not
 * visible.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Process-wide singleton. The application from the first getInstance call is kept, and each call
 * hands on its activity, so a recreated activity replaces the destroyed one.
 */
public class ActAlertHandler implements IActNewReleaseAlertHandler, IActGenericAlertHandler
	{	
	private static final String TAG = "ActAlertHandler";
	
	/**
	 * Null means the next showAlert builds a fresh dialog on the current activity.
	 */
	private static AlertDialog alert;
	private static AlertDialog alertNewReleaseDlg;
	
	private static ActAlertHandler instance;
		
	private Activity mActivity;
	private DashApplication mApplication;
	
	private ActAlertHandler(Activity activity, DashApplication application) {
		mActivity = activity;
		mApplication = application;
	}
	
	public static ActAlertHandler getInstance(Activity activity, DashApplication application) {
		if (instance == null) {
			instance = new ActAlertHandler(activity, application);
		}
		// Compared by reference, so passing the same activity again keeps any open dialogs.
		if (instance.mActivity != activity) {
			// Dialogs built on the destroyed activity cannot show on the new one.
			alert = null;
			alertNewReleaseDlg = null;
			instance.mActivity = activity;
		}
		
		return instance;
	}
	
	@Override
	public void alertNewRelease(final String message, final String downloadUrl)	{	
		Log.d(TAG, "got new release: " + message);
		
		// Posting to the main looper lets the native client call this from any thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		Runnable runnable = new Runnable() {
			public void run() {
				// If either check fails the notice is dropped, with no toast and no retry.
				if (mApplication.isActivityVisible() && mApplication.isNotifyUpdateEnabled()) {
					if(alertNewReleaseDlg == null) {
						alertNewReleaseDlg = new AlertDialog.Builder(mActivity).create();					
					}	
					
					// Setting the message and all three buttons on every call means a repeated
					// notice updates the dialog that is already open instead of stacking a second
					// one.
					alertNewReleaseDlg.setMessage(message);
					alertNewReleaseDlg.setButton(Dialog.BUTTON_NEGATIVE, "Never", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Each button clears the field first, so the next notice builds a new
							// dialog.
							alertNewReleaseDlg = null;
							Toast.makeText(mApplication.getInstance(), "Will never check for updates.", Toast.LENGTH_SHORT).show();
							mApplication.setCheckUpdateEnabled(false);
							// "Never" turns off both update checking and update notification.
							mApplication.setNotifyUpdateEnabled(false);
						}
					});
					alertNewReleaseDlg.setButton(Dialog.BUTTON_NEUTRAL, "Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							alertNewReleaseDlg = null;
							Toast.makeText(mApplication.getInstance(), "Will check for update later.", Toast.LENGTH_SHORT).show();
							// "Later" turns off notification only and keeps checking enabled.
							mApplication.setNotifyUpdateEnabled(false);
							mApplication.setCheckUpdateEnabled(true);
						}
					});
					alertNewReleaseDlg.setButton(Dialog.BUTTON_POSITIVE, "Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
	
							alertNewReleaseDlg = null;
							Toast.makeText(mApplication.getInstance(), "Launching download for new release update.", Toast.LENGTH_SHORT).show();
	
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
	
							// Opens downloadUrl with ACTION_VIEW from the stored activity.
							mActivity.startActivity(intent);
						}
					});
	
					try {
						alertNewReleaseDlg.show();
					} catch (Exception ex) {
						// A failed show drops the dialog, so the next notice rebuilds it instead
						// of reusing a broken one.
						alertNewReleaseDlg = null;
						Log.e(TAG, "alertNewReleaseDlg.show() Exception " + ex.getMessage());
					}
				}
			}
		};
		mainHandler.post(runnable);
	}

	@Override
	public void showAlert(final String msg)
	{
		// This relies on mActivity being non-null, unlike alertNewRelease, which posts through the
		// main looper.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mApplication.isActivityVisible()) {
					try {
						if(alert == null)
							alert = new AlertDialog.Builder(mActivity).create();
						alert.setTitle("ActClient Message");
						alert.setMessage(msg);
						alert.setButton(Dialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alert = null;
							}
						});
						alert.show();
					} catch (Exception ex) {
						alert = null;
						Log.e(TAG, "alert.show() Exception " + ex.getMessage());
					} catch (IncompatibleClassChangeError ex) {
						alert = null;
						Log.e(TAG, "WTF!! Error while alert.show():" + ex.getMessage());
					}
				}
				else {
					// When the activity is hidden the text goes to a short toast on the
					// application's context.
					Toast.makeText(mApplication.getInstance(),msg, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
}
