/*
 * Stand-in for Appodeal (com.appodeal.ads, not served; an ad service is not rebuilt). Only the
 * members AdNetworkManager calls. Initialisation completes and caches an interstitial, as Appodeal
 * caches automatically; showing it reports shown, then closed, to the registered callbacks, and
 * the next one is cached. It serves no ads. Callbacks run on the main thread.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;

import java.util.ArrayList;

public class Appodeal {
    public static final int INTERSTITIAL = 3;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static InterstitialCallbacks callbacks;
    private static boolean loaded;

    public static void initialize(Activity activity, String appKey, int adTypes, ApdInitializationCallback callback) {
        main.post(() -> {
            callback.onInitializationFinished(new ArrayList<>());
            cache();
        });
    }

    private static void cache() {
        loaded = true;
        if (callbacks != null) {
            callbacks.onInterstitialLoaded(false);
        }
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks interstitialCallbacks) {
        callbacks = interstitialCallbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return loaded;
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        main.post(() -> {
            callbacks.onInterstitialShown();
            callbacks.onInterstitialClosed();
            cache();
        });
        return true;
    }
}
