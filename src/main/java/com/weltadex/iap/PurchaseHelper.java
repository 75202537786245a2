/*
 * Wraps a BillingProcessor for one activity, which must implement PurchaseHandler and receives
 * each purchase outcome. Billing starts in the constructor; once it is ready, owned purchases are
 * loaded and the first auto-renewing subscription is reported as a restore when the license state
 * counts as free. New purchases arrive through onProductPurchased. Both paths go through
 * reportPurchase, which marks the license pending, looks up the plan's currency and price, and
 * hands them to ReportPurchaseTask for the server call.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;

import java.util.Iterator;
import java.util.List;

public class PurchaseHelper implements BillingProcessor.IBillingHandler {
    private static final String TAG = "PurchaseHelper";
    BillingProcessor bp;
    boolean isInitialized = false;
    PurchaseHandler handler;
    String productShortCode;
    boolean isPurchasePresent;
    boolean isRestoring;

    Activity activity;

    /**
     * The context must be an Activity that implements PurchaseHandler, or the casts throw; callers
     * should call onDestroy later to release the processor.
     */
    public PurchaseHelper(Context context, String licenseKey, String shortCode) {
        activity = (Activity) context;
        bp = BillingProcessor.newBillingProcessor(context, licenseKey, this);
        bp.initialize();
        handler = (PurchaseHandler) context;
        productShortCode = shortCode;
    }

    /**
     * The handler hears of success as soon as the price lookup is started, without waiting for it
     * or for the server report; restore picks validPurchaseFound over purchaseSuccess.
     */
    private void reportPurchase(final String receipt, final String productID, final String packageName, final String signature, final String originalJson, boolean restore) {
        ActLicense.setPendingLicenseState(productID);

        String uuid = ActAPI.getUserName();
        // With no user name, the ID comes from getCodecId applied to the device's ANDROID_ID and
        // the product short code.
        if (uuid == null)
            uuid = ActProxyService.getCodecId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), productShortCode);
        final String finalUUID = uuid; // due to scoping of uuid

        BillingProcessor.ISkuDetailsResponseListener callback = new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> list) {
                SkuDetails skuDetails = list.get(0);
                String currency = skuDetails.currency;
                String price = String.valueOf(skuDetails.priceValue);
                try {
                    ReportPurchaseTask pt = new ReportPurchaseTask(activity.getApplicationContext(), receipt, productID, currency, price, finalUUID, packageName);
                    pt.execute();
                } catch (Exception e) {
                }
            }

            @Override
            public void onSkuDetailsError(String error) {

            }
        };
        getSKUDetail(productID, callback);

        if (restore == true) {
            handler.validPurchaseFound();
        } else {
            handler.purchaseSuccess();
        }
        isRestoring = false;
    }

    public void getSKUDetail(String planID, BillingProcessor.ISkuDetailsResponseListener listener) {
        bp.getSubscriptionListingDetailsAsync(planID, listener);
    }


    public boolean isBillingInitialized() {
        return this.isInitialized;
    }

    public boolean isPurchasePresent() {
        return this.isPurchasePresent;
    }

    /**
     * A user cancel goes to userCancelledPurchase; any other error code goes to purchaseFail, and
     * only when a handler is set.
     */
    @Override
    public void onBillingError(int error, Throwable throwable) {
        if (error == BillingProcessor.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            handler.userCancelledPurchase();
        } else {
            if (handler != null) {
                handler.purchaseFail();
            }
        }
    }

    @Override
    public void onBillingInitialized() {
        isInitialized = true;
        handler.iabInitialized();
        // Owned purchases are reloaded before the pending check runs; a load error skips the check
        // entirely.
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                reportPendingPurchasesIfAny();
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
    }

    @Override
    public void onProductPurchased(final String productId, PurchaseInfo purchaseInfo) {
        try {
            // Only orders whose ID contains "GPA." are reported; others go to purchaseFail. An
            // exception, such as one from missing purchase data, is caught, and the handler then
            // gets no call.
            if (purchaseInfo.purchaseData.orderId.contains("GPA.")) {
                reportPurchase(purchaseInfo.purchaseData.purchaseToken, purchaseInfo.purchaseData.productId, activity.getPackageName(), "", "", false);
            } else {
                handler.purchaseFail();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Stops at the first auto-renewing subscription whether or not it reports it. Non-renewing
     * ones are skipped and leave isPurchasePresent unchanged, and nothing here sets that flag back
     * to false.
     */
    public void reportPendingPurchasesIfAny() {
        if (bp != null && bp.listOwnedSubscriptions().size() > 0) {
            Iterator e = bp.listOwnedSubscriptions().iterator();

            while(e.hasNext()) {
                String sku = (String)e.next();
                PurchaseInfo info = bp.getSubscriptionPurchaseInfo(sku);
                if (info != null) {
                    if (info.purchaseData != null && info.purchaseData.autoRenewing == true) {
                        isPurchasePresent = true;
                        if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) == true) {
                            reportPurchase(info.purchaseData.purchaseToken, info.purchaseData.productId, activity.getPackageName(), "", "", true);
                        }
                        break;
                    }
                }
            }
        }
    }

    public boolean subscribe(String planID) {
        return bp.subscribe(activity, planID);
    }

}
