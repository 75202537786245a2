/* Stand-in for Google Play's billing client: see BillingClient. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currency;
    private final double priceValue;

    SkuDetails(String sku, String price, String currency, double priceValue) {
        this.sku = sku;
        this.price = price;
        this.currency = currency;
        this.priceValue = priceValue;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    /**
     * Computed from the price, 4.99 giving 4990000; the library stores micros.
     */
    public long getPriceAmountMicros() {
        return Math.round(priceValue * 1_000_000);
    }
}
