/*
 * Handles subscriptions only, through Play's BillingClient. initialize opens the connection and
 * tells the IBillingHandler whether setup succeeded. After that, loadOwnedPurchasesFromGoogleAsync
 * rebuilds an in-memory map of owned subscriptions, getSubscriptionListingDetailsAsync turns store
 * listings into SkuDetails with prices in whole units, and subscribe launches the purchase flow.
 * Play returns purchase results to onPurchasesUpdated, which adds them to the same map. Outcomes
 * go through report* methods that post runnables to a main-looper Handler; those runnables call
 * back into the notify* methods.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscriptions through Google Play's billing client. Every result reaches its handler or listener
 * by a runnable posted to the main thread.
 */
public class BillingProcessor implements PurchasesUpdatedListener {
    /** The error code that tells the handler that the user cancelled the purchase. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 10000000;

    /**
     * Receives setup, purchase and error events; it is fixed at construction.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /**
     * Receives the outcome of getSubscriptionListingDetailsAsync.
     */
    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    /**
     * Receives the outcome of loadOwnedPurchasesFromGoogleAsync.
     */
    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    private final BillingClient billingService;
    private final IBillingHandler eventHandler;
    /**
     * Tied to the main looper, so each posted report runs on the UI thread, whatever thread the
     * billing client called back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by product id. Each successful owned-purchase load rebuilds it, and each purchase
     * update adds to it; being linked, it keeps ids in insertion order.
     */
    private final Map<String, PurchaseInfo> ownedSubscriptions = new LinkedHashMap<>();

    private BillingProcessor(Context context, IBillingHandler eventHandler) {
        this.eventHandler = eventHandler;
        // The processor is its own PurchasesUpdatedListener, so purchase results arrive in
        // onPurchasesUpdated. The billing library requires enablePendingPurchases before build.
        billingService = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /** The licence key is Play's public key for checking signatures; this client does not check them. */
    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(context, handler);
    }

    public void initialize() {
        // The connection opens asynchronously, and nothing but a successful setup makes
        // billingService ready, which subscribe checks.
        billingService.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Called directly from the billing callback, while the error branch is posted
                    // to the main thread.
                    eventHandler.onBillingInitialized();
                } else {
                    reportBillingError(billingResult.getResponseCode(), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void release() {
        // A BillingClient cannot be reconnected after endConnection, so further billing needs a
        // new processor.
        billingService.endConnection();
    }

    private static PurchaseInfo toPurchaseInfo(Purchase purchase) {
        // Keeps order id, token, product id and auto-renew flag; getSku gives the purchase's
        // product id.
        PurchaseInfo.PurchaseData data = new PurchaseInfo.PurchaseData();
        data.orderId = purchase.getOrderId();
        data.purchaseToken = purchase.getPurchaseToken();
        data.productId = purchase.getSku();
        data.autoRenewing = purchase.isAutoRenewing();
        return new PurchaseInfo(data);
    }

    public void loadOwnedPurchasesFromGoogleAsync(IPurchasesResponseListener listener) {
        // queryPurchases runs synchronously on the calling thread and answers from Play's local
        // cache; only the listener calls are posted.
        Purchase.PurchasesResult result = billingService.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportPurchasesError(listener);
            return;
        }
        // The map is cleared only after an OK result, so a failed query leaves the earlier
        // subscriptions in place.
        ownedSubscriptions.clear();
        for (Purchase purchase : result.getPurchasesList()) {
            ownedSubscriptions.put(purchase.getSku(), toPurchaseInfo(purchase));
        }
        reportPurchasesSuccess(listener);
    }

    /**
     * Returns a copy, so callers can change the list without touching the map.
     */
    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions.keySet());
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        // Null when the id is not among the owned subscriptions.
        return ownedSubscriptions.get(productId);
    }

    /**
     * Used by both listing and purchase. It asks the store about one subscription id and passes a
     * non-null result to onSkuDetails; otherwise it sends error text to the listener, which may be
     * null.
     */
    private void querySubscription(String productId, ISkuDetailsResponseListener listener,
                                   OnSkuDetails onSkuDetails) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId)).setType(BillingClient.SkuType.SUBS).build();
        billingService.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                // For example, response code 3 gives "Failed to get SKU details, response code 3".
                reportSkuDetailsErrorCaller(listener, "Failed to get SKU details, response code " + billingResult.getResponseCode());
            } else {
                onSkuDetails.found(skuDetailsList);
            }
        });
    }

    /**
     * Lets each caller of querySubscription decide what to do with the listings found.
     */
    private interface OnSkuDetails {
        void found(List<com.android.billingclient.api.SkuDetails> skuDetailsList);
    }

    public void getSubscriptionListingDetailsAsync(String productId, ISkuDetailsResponseListener listener) {
        querySubscription(productId, listener, skuDetailsList -> {
            List<SkuDetails> products = new ArrayList<>();
            for (com.android.billingclient.api.SkuDetails sku : skuDetailsList) {
                // Play states prices in micros, millionths of a currency unit. For example,
                // 4990000 micros becomes 4.99.
                products.add(new SkuDetails(sku.getSku(), sku.getPrice(), sku.getPriceCurrencyCode(),
                        sku.getPriceAmountMicros() / 1_000_000.0));
            }
            // An empty store answer still reaches onSkuDetailsResponse, as an empty list.
            reportSkuDetailsResponseCaller(listener, products);
        });
    }

    /** Starts the purchase flow for the subscription once the store has listed it. */
    public boolean subscribe(Activity activity, String productId) {
        // Fails at once, before any query, if setup has not finished or the connection is gone.
        if (!billingService.isReady()) {
            reportBillingError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, null);
            return false;
        }
        // A null listener is passed, so a failed listing query here is dropped by
        // reportSkuDetailsErrorCaller and never reaches the handler.
        querySubscription(productId, null, skuDetailsList -> {
            // An id the store does not list comes back as an empty list, which is reported as
            // ITEM_UNAVAILABLE.
            if (skuDetailsList.isEmpty()) {
                reportBillingError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null);
                return;
            }
            // Only the first listing is used, since the query asked for a single id.
            BillingResult result = billingService.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportBillingError(result.getResponseCode(), null);
            }
        });
        // True means only that the listing query was started; the purchase outcome arrives later
        // through onPurchasesUpdated or an error report.
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Each purchase is stored in the map before the handler hears of it, so
        // getSubscriptionPurchaseInfo already finds it inside onProductPurchased.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                PurchaseInfo info = toPurchaseInfo(purchase);
                ownedSubscriptions.put(purchase.getSku(), info);
                reportProductPurchased(purchase.getSku(), info);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation goes out as the processor's own code, so handlers can tell it apart
            // from Play's other response codes.
            reportBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        } else {
            reportBillingError(code, null);
        }
    }

    private void reportBillingError(int errorCode, Throwable error) {
        // Posted rather than called, so the handler gets the error on the main thread after the
        // current callback returns.
        handler.post(new BillingErrorRunnable(this, errorCode, error));
    }

    private void reportPurchasesSuccess(IPurchasesResponseListener listener) {
        handler.post(new PurchasesSuccessRunnable(listener));
    }

    private void reportPurchasesError(IPurchasesResponseListener listener) {
        handler.post(new PurchasesErrorRunnable(listener));
    }

    private void reportSkuDetailsErrorCaller(ISkuDetailsResponseListener listener, String error) {
        // A null listener, as subscribe passes, means the error is dropped.
        if (listener != null) {
            handler.post(new SkuDetailsErrorRunnable(listener, error));
        }
    }

    private void reportSkuDetailsResponseCaller(ISkuDetailsResponseListener listener, List<SkuDetails> products) {
        handler.post(new SkuDetailsResponseRunnable(listener, products));
    }

    private void reportProductPurchased(String productId, PurchaseInfo details) {
        handler.post(new ProductPurchasedRunnable(this, productId, details));
    }

    /**
     * BillingErrorRunnable calls this when the main thread runs it.
     */
    void notifyBillingError(int errorCode, Throwable error) {
        eventHandler.onBillingError(errorCode, error);
    }

    /**
     * Static because the listener travels inside the runnable, not in the processor.
     */
    static void notifyPurchasesSuccess(IPurchasesResponseListener listener) {
        listener.onPurchasesSuccess();
    }

    static void notifyPurchasesError(IPurchasesResponseListener listener) {
        listener.onPurchasesError();
    }

    static void notifySkuDetailsError(ISkuDetailsResponseListener listener, String error) {
        listener.onSkuDetailsError(error);
    }

    static void notifySkuDetailsResponse(ISkuDetailsResponseListener listener, List<SkuDetails> products) {
        listener.onSkuDetailsResponse(products);
    }

    /**
     * Reached through the ProductPurchasedRunnable that reportProductPurchased posts.
     */
    void notifyProductPurchased(String productId, PurchaseInfo details) {
        eventHandler.onProductPurchased(productId, details);
    }
}
