/*
 * Keeps one purchases-response listener. Running it calls BillingProcessor's static
 * notifyPurchasesSuccess with that listener, on whichever thread runs it.
 */
package com.weltadex.iap;

public final class PurchasesSuccessRunnable implements Runnable {
    private final BillingProcessor.IPurchasesResponseListener listener;

    public PurchasesSuccessRunnable(BillingProcessor.IPurchasesResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BillingProcessor.notifyPurchasesSuccess(this.listener);
    }
}
