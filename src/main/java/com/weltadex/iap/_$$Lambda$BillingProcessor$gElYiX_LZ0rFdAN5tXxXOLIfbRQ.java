package com.weltadex.iap;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$gElYiX_LZ0rFdAN5tXxXOLIfbRQ implements Runnable {
    public final /* synthetic */ BillingProcessor f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Throwable f$2;

    public /* synthetic */ _$$Lambda$BillingProcessor$gElYiX_LZ0rFdAN5tXxXOLIfbRQ(BillingProcessor billingProcessor, int i, Throwable th) {
        this.f$0 = billingProcessor;
        this.f$1 = i;
        this.f$2 = th;
    }

    public final void run() {
        // Passes the captured error code and Throwable to this BillingProcessor's
        // reportBillingError handler when run.
        this.f$0._lambda$reportBillingError$0$BillingProcessor(this.f$1, this.f$2);
    }
}
