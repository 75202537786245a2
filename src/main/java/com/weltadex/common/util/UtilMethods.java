package com.weltadex.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.AppConfig;

public class UtilMethods {

    /** Id of the view named `name` in `packageName`, 0 when there is none. */
    public static int getResId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "id", packageName);
    }

    public static int getStringId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "string", packageName);
    }

    public static int getImageResource(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    /** Makes a list inside a scrolling layout as tall as all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The ad slider replaces the ads before connecting when ad_slider_configuration is not 0. */
    public static boolean isSliderEnabled() {
        return AppConfig.getInt(AppConfig.AD_SLIDER_CONFIG, 0) != 0;
    }

    /** Free are the unknown, error and sponsored states; any trial, paid or pending state is not. */
    public static boolean isFreeUser(int licenseState) {
        return licenseState == ActLicense.LICENSE_STATE_UNKNOWN
                || licenseState == ActLicense.LICENSE_STATE_ERROR
                || licenseState == ActLicense.LICENSE_STATE_SPONSOR;
    }

    /** Streaming services are paid, for free users, unless should_not_paywall_services is 1. */
    public static boolean isServicePaywall(String service) {
        return isFreeUser(ActAPI.getLicenseState()) && AppConfig.getInt(AppConfig.SHOULD_NOT_PAYWALL_SERVICES, 0) != 1;
    }

    /** Plan length in days from the first marker, in ActLicense's order; 3 without one. */
    public static int getWhichPlan(String planID) {
        if (planID == null) {
            return 3;
        }
        String[] markers = {"days_30", "days_7", "days_365", ".d_30.", ".d_7.", ".d_365."};
        int[] days = {30, 7, 365, 30, 7, 365};
        for (int i = 0; i < markers.length; i++) {
            if (planID.contains(markers[i])) {
                return days[i];
            }
        }
        return 3;
    }

    /** The plan's period as the paywall shows it after the price: "Week", "Month", "Year". */
    public static String getPlanDuration(String planID) {
        int days = getWhichPlan(planID);
        if (days == 7) {
            return "Week";
        }
        if (days == 30) {
            return "Month";
        }
        if (days == 365) {
            return "Year";
        }
        return days + " Days";
    }
}
