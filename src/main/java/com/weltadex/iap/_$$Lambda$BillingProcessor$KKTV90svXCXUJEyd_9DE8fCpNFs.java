package com.weltadex.iap;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$KKTV90svXCXUJEyd_9DE8fCpNFs implements Runnable {
    public final /* synthetic */ BillingProcessor.ISkuDetailsResponseListener f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ _$$Lambda$BillingProcessor$KKTV90svXCXUJEyd_9DE8fCpNFs(BillingProcessor.ISkuDetailsResponseListener iSkuDetailsResponseListener, String str) {
        this.f$0 = iSkuDetailsResponseListener;
        this.f$1 = str;
    }

    public final void run() {
        // Forwards the captured listener and error string to the static handler; no
        // BillingProcessor instance is held.
        BillingProcessor._lambda$reportSkuDetailsErrorCaller$3(this.f$0, this.f$1);
    }
}
