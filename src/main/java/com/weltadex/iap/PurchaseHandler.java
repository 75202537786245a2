package com.weltadex.iap;

/**
 * Told by PurchaseHelper how billing and a purchase went; the activity that opens billing
 * implements it.
 */
public interface PurchaseHandler {
    void iabInitialized();

    void purchaseFail();

    void purchaseSuccess();

    void userCancelledPurchase();

    void validPurchaseFound();
}
