/*
 * Sends one purchase to the control-plane endpoint as a Volley GET and acts on the JSON status in
 * the reply. The URL is built once in the constructor; onPreExecute creates the request queue
 * before doInBackground sends the request. A status of ok refreshes the license, invalid resets
 * it, and any other status or a network error schedules a delayed retry through a Timer, up to
 * five retries.
 */
package com.weltadex.iap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPurchaseTask extends AsyncTask {
    private final static String TAG = "ReportPurchase";
    RequestQueue queue;
    String URL;

    String receipt;
    String productId;
    String packageName;
    String currency;
    String uuid;
    String price;

    private static final int MAX_RETRY_ATTEMPTS = 5;
    private static final long REPORT_PURCHASE_INTERVAL_SEC = 10;
    /**
     * Static, so the count is shared by every task in the process; it returns to zero only on an
     * ok or invalid status.
     */
    private static int reportPurchaseAttempt = 0;

    WeakReference<Context> mContext;

    public ReportPurchaseTask(Context context, String inReceipt, String inProductId, String inCurrency, String inPrice, String inUUID, String inPackageName) {
        receipt = inReceipt;
        productId = inProductId;
        packageName = inPackageName;
        currency = inCurrency;
        price = inPrice;
        uuid = inUUID;

        mContext = new WeakReference<>(context);
        // Built once, so every retry sends this same URL with uuid as the id parameter.
        URL = ActAPI.actGetControlPlane() + "/api/device/purchase?id=" + uuid +
                "&receipt=" + receipt +
                "&productId=" + productId +
                "&packageName=" + packageName;
    }

    private void reportPurchase() {
        final StringRequest regRequest = new StringRequest(
                Request.Method.GET,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // A reply that isn't JSON or has no status string throws
                            // JSONException, which ends reporting with no retry.
                            JSONObject jObj = new JSONObject(result);

                            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                                reportPurchaseAttempt = 0;
                                ActAPI.updateLicenseNow();
                            } else if (jObj.getString("status").equalsIgnoreCase("invalid")) {
                                reportPurchaseAttempt = 0;
                                ActLicense.resetLicenseToSpon();
                            } else {
                                retryReportPurchase();
                            }
                        } catch(JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                retryReportPurchase();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String password = "pass";
                String auth = "Basic "
                        + Base64.encodeToString(
                        String.format("%s:%s", ActAPI.getUserName(), password).getBytes(),
                        Base64.NO_WRAP);

                headers.put("Authorization", auth);
                headers.put("ProxyURLCache", "NoCheck");

                return headers;
            }
        };

        queue.add(regRequest);
    }

    // Retries with a delay that grows linearly with the attempt count
    private void retryReportPurchase() {
        // Delay is 10 s times the new attempt number: 10 000 ms for the first retry, 20 000 for
        // the second, up to 50 000 for the fifth, after which failures are no longer retried. Each
        // retry runs from a new Timer thread, not through AsyncTask.
        if (reportPurchaseAttempt < MAX_RETRY_ATTEMPTS) {
            ++reportPurchaseAttempt;
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            reportPurchase();

                        }
                    },
                    REPORT_PURCHASE_INTERVAL_SEC * reportPurchaseAttempt * 1000);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only enqueues the request; Volley answers through its listeners, so the task finishes
        // before any reply arrives.
        reportPurchase();
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created on the UI thread before doInBackground runs; PurchaseHelper passes the
        // application context, and the weak reference is read only here.
        queue = Volley.newRequestQueue(mContext.get());

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }
}
