/*
 * Holds a purchased product's id and its purchase info. Running it passes both to
 * BillingProcessor.notifyProductPurchased, so the notification can be made later, on whichever
 * thread runs it.
 */
package com.weltadex.iap;

public final class ProductPurchasedRunnable implements Runnable {
    private final BillingProcessor processor;
    private final String productId;
    private final PurchaseInfo details;

    public ProductPurchasedRunnable(BillingProcessor processor, String productId, PurchaseInfo details) {
        this.processor = processor;
        this.productId = productId;
        this.details = details;
    }

    @Override
    public void run() {
        this.processor.notifyProductPurchased(this.productId, this.details);
    }
}
