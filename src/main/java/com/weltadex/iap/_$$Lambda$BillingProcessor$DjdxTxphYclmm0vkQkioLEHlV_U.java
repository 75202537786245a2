package com.weltadex.iap;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$DjdxTxphYclmm0vkQkioLEHlV_U implements Runnable {
    public final /* synthetic */ BillingProcessor f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ PurchaseInfo f$2;

    public /* synthetic */ _$$Lambda$BillingProcessor$DjdxTxphYclmm0vkQkioLEHlV_U(BillingProcessor billingProcessor, String str, PurchaseInfo purchaseInfo) {
        this.f$0 = billingProcessor;
        this.f$1 = str;
        this.f$2 = purchaseInfo;
    }

    /**
     * Runs on whatever thread executes it and passes the captured string and purchase info to
     * BillingProcessor's stored handler.
     */
    public final void run() {
        this.f$0._lambda$reportProductPurchased$5$BillingProcessor(this.f$1, this.f$2);
    }
}
