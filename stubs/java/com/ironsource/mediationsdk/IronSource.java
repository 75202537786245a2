/*
 * Stand-in for IronSource (com.ironsource.mediationsdk, not served; an ad service is not rebuilt).
 * Only the members AdNetworkManager calls. An interstitial loads and can be shown once; showing it
 * reports opened, shown, then closed, to the registered listener. It serves no ads. Callbacks run
 * on the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static InterstitialListener listener;
    private static boolean initialized;
    private static boolean ready;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void init(Activity activity, String appKey) {
        initialized = true;
    }

    public static void loadInterstitial() {
        main.post(() -> {
            if (!initialized) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(508, "init() has not been called"));
                return;
            }
            ready = true;
            listener.onInterstitialAdReady();
        });
    }

    public static boolean isInterstitialReady() {
        return ready;
    }

    public static void showInterstitial() {
        if (!ready) {
            main.post(() -> listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        ready = false;
        main.post(() -> {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }
}
