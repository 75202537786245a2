/*
 * Stand-in for Google AdMob (com.google.android.gms.ads, not served; an ad service is not rebuilt).
 * Only the members AdNetworkManager calls. Initialisation completes, an interstitial loads and can
 * be shown once; showing it reports shown, then dismissed, to the registered callback. It serves no
 * ads. Callbacks run on the main thread, as the SDK delivers them.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() { };
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
