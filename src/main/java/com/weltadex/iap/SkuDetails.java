/*
 * Holds one store product's id, its price as display text and as a boxed number, and its currency,
 * all fixed once at construction.
 */
package com.weltadex.iap;

/**
 * A subscription product as the store lists it.
 */
public class SkuDetails {
    public final String productId;
    public final String priceText;
    public final String currency;
    public final Double priceValue;

    public SkuDetails(String productId, String priceText, String currency, Double priceValue) {
        this.productId = productId;
        this.priceText = priceText;
        this.currency = currency;
        this.priceValue = priceValue;
    }
}
