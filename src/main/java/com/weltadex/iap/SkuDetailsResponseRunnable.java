/*
 * Holds an SKU-details listener and the product list for it. The list is kept as the same
 * reference, not copied. Running it hands both to BillingProcessor's static
 * notifySkuDetailsResponse.
 */
package com.weltadex.iap;

import java.util.List;

public final class SkuDetailsResponseRunnable implements Runnable {
    private final BillingProcessor.ISkuDetailsResponseListener listener;
    private final List<SkuDetails> products;

    public SkuDetailsResponseRunnable(BillingProcessor.ISkuDetailsResponseListener listener, List<SkuDetails> products) {
        this.listener = listener;
        this.products = products;
    }

    @Override
    public void run() {
        BillingProcessor.notifySkuDetailsResponse(this.listener, this.products);
    }
}
