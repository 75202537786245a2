/*
 * Holds an SKU-details listener and an error string. Running it passes both to BillingProcessor's
 * static notifySkuDetailsError, so the report waits for the thread that runs it.
 */
package com.weltadex.iap;

public final class SkuDetailsErrorRunnable implements Runnable {
    private final BillingProcessor.ISkuDetailsResponseListener listener;
    private final String error;

    public SkuDetailsErrorRunnable(BillingProcessor.ISkuDetailsResponseListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        BillingProcessor.notifySkuDetailsError(this.listener, this.error);
    }
}
