/*
 * Wraps one store purchase record behind a final reference, though the record's own fields stay
 * public and can be changed. toString prints only the order id and product id.
 */
package com.weltadex.iap;

/**
 * A purchase as the store reports it.
 */
public class PurchaseInfo {
    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }

    public static class PurchaseData {
        public String orderId;
        public String purchaseToken;
        public String productId;
        public boolean autoRenewing;
    }

    @Override
    public String toString() {
        // The purchase token and the auto-renew flag are left out of this text.
        return "PurchaseInfo{orderId=" + purchaseData.orderId + ", productId=" + purchaseData.productId + "}";
    }
}
