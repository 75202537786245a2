package com.weltadex.iap;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$vhQBOxBhiKicy_LHJtk_YlvZeXo implements Runnable {
    public final /* synthetic */ BillingProcessor.IPurchasesResponseListener f$0;

    public /* synthetic */ _$$Lambda$BillingProcessor$vhQBOxBhiKicy_LHJtk_YlvZeXo(BillingProcessor.IPurchasesResponseListener iPurchasesResponseListener) {
        this.f$0 = iPurchasesResponseListener;
    }

    public final void run() {
        // Holds only the listener and calls the static success handler with it when run.
        BillingProcessor._lambda$reportPurchasesSuccess$1(this.f$0);
    }
}
