/* Stand-in for Google AdMob (com.google.android.gms.ads, not served): see MobileAds. */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();

    String getDescription();

    int getLatency();
}
