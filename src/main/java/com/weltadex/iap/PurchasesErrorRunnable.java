/*
 * Keeps one purchases-response listener. Running it calls BillingProcessor's static
 * notifyPurchasesError with that listener, on whichever thread runs it.
 */
package com.weltadex.iap;

public final class PurchasesErrorRunnable implements Runnable {
    private final BillingProcessor.IPurchasesResponseListener listener;

    public PurchasesErrorRunnable(BillingProcessor.IPurchasesResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BillingProcessor.notifyPurchasesError(this.listener);
    }
}
