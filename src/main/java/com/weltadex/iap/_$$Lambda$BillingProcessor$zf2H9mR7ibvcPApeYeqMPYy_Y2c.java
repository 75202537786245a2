package com.weltadex.iap;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$zf2H9mR7ibvcPApeYeqMPYy_Y2c implements Runnable {
    public final /* synthetic */ BillingProcessor.IPurchasesResponseListener f$0;

    public /* synthetic */ _$$Lambda$BillingProcessor$zf2H9mR7ibvcPApeYeqMPYy_Y2c(BillingProcessor.IPurchasesResponseListener iPurchasesResponseListener) {
        this.f$0 = iPurchasesResponseListener;
    }

    public final void run() {
        // Holds only the listener and calls the static error handler with it when run.
        BillingProcessor._lambda$reportPurchasesError$2(this.f$0);
    }
}
