/*
 * Stand-in for Google Play's billing client (com.android.billingclient, not served; Google Play is
 * not here). Only the members BillingProcessor calls. It answers unpaid: it lists the subscription
 * products of the catalogue file named by PLAY_BILLING_CATALOGUE (environment variable or system
 * property; lines "id|price text|currency|price"), owns nothing, and a purchase flow ends cancelled.
 * Only a test's own call may set an owned purchase or the outcome of the next purchase flow.
 * Results reach the listeners on the main thread, as Google Play's client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> ownedForTest = new ArrayList<>();
    private static Purchase nextPurchaseForTest;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the purchases the store reports as owned. */
    public static void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedForTest.clear();
        ownedForTest.addAll(purchases);
    }

    /** Test hook: the next purchase flow ends with this purchase instead of a cancel. */
    public static void setNextPurchaseForTest(Purchase purchase) {
        nextPurchaseForTest = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            try {
                for (SkuDetails sku : catalogue()) {
                    if (params.getSkusList().contains(sku.getSku())) {
                        found.add(sku);
                    }
                }
            } catch (IOException e) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
                return;
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
        return new Purchase.PurchasesResult(new BillingResult(code), new ArrayList<>(ownedForTest));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
        }
        Purchase purchase = nextPurchaseForTest;
        nextPurchaseForTest = null;
        main.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private static List<SkuDetails> catalogue() throws IOException {
        String path = System.getenv("PLAY_BILLING_CATALOGUE");
        if (path == null) {
            path = System.getProperty("PLAY_BILLING_CATALOGUE", "stubs/data/billing_catalogue.txt");
        }
        List<SkuDetails> skus = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\\|");
                if (fields.length == 4) {
                    skus.add(new SkuDetails(fields[0], fields[1], fields[2], Double.parseDouble(fields[3])));
                }
            }
        }
        return skus;
    }
}
