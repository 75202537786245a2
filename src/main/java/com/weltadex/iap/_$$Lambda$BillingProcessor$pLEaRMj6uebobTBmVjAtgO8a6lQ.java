package com.weltadex.iap;

import java.util.List;

/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$BillingProcessor$pLEaRMj6uebobTBmVjAtgO8a6lQ implements Runnable {
    public final /* synthetic */ BillingProcessor.ISkuDetailsResponseListener f$0;
    public final /* synthetic */ List f$1;

    public /* synthetic */ _$$Lambda$BillingProcessor$pLEaRMj6uebobTBmVjAtgO8a6lQ(BillingProcessor.ISkuDetailsResponseListener iSkuDetailsResponseListener, List list) {
        this.f$0 = iSkuDetailsResponseListener;
        this.f$1 = list;
    }

    public final void run() {
        // Forwards the captured listener and list to the static handler, so the list is the one
        // given at construction.
        BillingProcessor._lambda$reportSkuDetailsResponseCaller$4(this.f$0, this.f$1);
    }
}
