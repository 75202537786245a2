/* Stand-in for Google AdMob (com.google.android.gms.ads, not served): see MobileAds. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Always loads on the next main-loop turn and ignores the unit id and request; AdMob's load
     * can fail through onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        main.post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        if (shown) {
            main.post(() -> cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.")));
            return;
        }
        shown = true;
        main.post(() -> {
            cb.onAdShowedFullScreenContent();
            cb.onAdDismissedFullScreenContent();
        });
    }
}
