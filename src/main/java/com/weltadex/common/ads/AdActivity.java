/*
 * Hosts one full-network ad for the app: onCreate reads the ad type and reward flag from the
 * launching intent, registers open, close and click callbacks with the shared AdNetworkManager,
 * then asks it to show the ad after 500 ms. The callbacks report analytics, hide progress and send
 * the result through the app helper. Several Handlers hold delayed work: showing a skip button, a
 * fallback in-house ad, a rewarded-ad failure path and a periodic skip dialog. closeActivity is
 * the single exit point; it cancels three of those handlers, hands null back for every callback,
 * and finishes. User buttons, back and skip all funnel into it.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.weltadex.analytics.ActAnalytics;

public class AdActivity extends Activity {

    private AdNetworkManager adNetworkManager = null;
    private IAppHelper appHelper = null;
    private static Handler showAdHandler = new Handler();
    /**
     * Static so getInstance and the runnables can reach the activity; it holds whichever instance
     * ran onCreate last.
     */
    private static AdActivity thisActivity;
    static boolean debug = false;
    private static final String TS_LAST_BUY_PROMPT = "ts_last_buy_prompt";
    /**
     * Stays -1 until onCreate loads the stored value, which defaults to 0 when the preference is
     * absent.
     */
    private long utcLastBuyPrompt = -1;
    private static final String PREF_BUY_PROMPT_INTERVAL = "BUY_PROMPT_INTERVAL";
    /**
     * 24 × 60 × 60 = 86,400 seconds.
     */
    private static final long BUY_PROMPT_SHOW_INTERVAL_SEC = 24 * 60 * 60;    // Start with a day
    /**
     * 14 × 86,400 = 1,209,600 seconds.
     */
    private static final long MAX_BUY_PROMPT_SHOW_INTERVAL_SEC = 14 * 24 * 60 * 60;   //Default max no. of days.
    /**
     * Set true once the ad is requested and false when it opens; the 3-second skip-button task
     * checks it, so the button appears only for an ad still not open.
     */
    boolean showSkipButton = false;
    private Handler showSkipButtonHandler= new Handler();

    private String TAG;

    public static Activity getInstance()
    {
        return thisActivity;
    }

    public void closeActivity() {
        // Only these three handlers are cleared; tasks posted on other handlers, including the
        // per-click ones, still run after finish.
        showDefaultAdHandler.removeCallbacksAndMessages(null);
        skipAdViewHandler.removeCallbacksAndMessages(null);
        rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);
        // Null is passed in place of each callback onCreate registers, for both ad types, so later
        // network events no longer reach this finished activity.
        if(adNetworkManager != null) {
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdLoaded(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdClosed(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClosed(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdClicked(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdClicked(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onAdOpened(AdNetworkManager.AdType.INTERSTITIAL, null);
            adNetworkManager.onAdOpened(AdNetworkManager.AdType.REWARDED, null);
            adNetworkManager.onRewardCompleted(null);
        }
        finish();

    }

    private Handler showBuyMsgHandler = new Handler();
    private Runnable showBuyMsgRunnable = new Runnable() {

        @Override
        public void run() {
            // The prompt time is stamped in whole seconds after the dialog is requested, matching
            // the seconds-based interval constants.
            appHelper.showOptionToBuy(thisActivity);
            setUtcLastBuyPrompt(System.currentTimeMillis() / 1000);
        }
    };

    /*
     * The buy prompt is currently never shown, so ads are always requested.
     */
    private boolean showBuyIfRequired() {
        return false;
    }

    private void setUtcLastBuyPrompt(long longVal) {
        utcLastBuyPrompt = longVal;
        // Persisted so the next instance reads it back in onCreate.
        appHelper.saveAppPreference(TS_LAST_BUY_PROMPT, utcLastBuyPrompt);
    }

    private Handler rewardedAdFailedToOpenHandler = new Handler();
    private Runnable rewardedAdFailedToOpenRunnable = new Runnable() {

        @Override
        public void run() {
            // Reports failure first, then re-initialises the manager and starts the in-house ad
            // before finishing, so the user lands on DefaultAdActivity rather than the caller.
            appHelper.processAdResult(AdNetworkManager.AdType.REWARDED, false);
            Toast.makeText(getApplicationContext(),
                    "Not able to show the rewarded video at this time, please try again later.", Toast.LENGTH_LONG).show();
            AdNetworkManager.init(appHelper);
            showDefaultAd();
            closeActivity();
        }
    };


    private Handler showDefaultAdHandler = new Handler();
    private Runnable showDefaultAdRunnable = new Runnable() {

        @Override
        public void run() {
            showDefaultAd();
            closeActivity();
        }
    };


    private Handler skipAdViewHandler = new Handler();
    private Runnable skipAdViewRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // The dialog needs a live window, so it is built on the helper's foreground
                // activity; with none, the ad is closed and the main screen opens after one
                // second.
                Activity fgActivity = appHelper.getCurrentActivity();
                if (fgActivity == null) {
                    foreCloseAd(1);
                    return;
                }
                AlertDialog optionToSkipAdDlg = new AlertDialog.Builder(fgActivity).create();
                optionToSkipAdDlg.setMessage("Would you like to connect VPN now?");
                optionToSkipAdDlg.setCancelable(false);
                optionToSkipAdDlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        foreCloseAd(0);
                    }
                });

                optionToSkipAdDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set the next skip ad interval
                        skipAdViewHandler.postDelayed(skipAdViewRunnable, 20000);
                    }
                });
                try {
                    optionToSkipAdDlg.show();
                } catch (Exception e) {
                    // Showing can throw if the foreground activity is finishing; this falls back
                    // to a one-second delayed exit.
                    foreCloseAd(1);
                }
            } catch (Exception ex) {
                foreCloseAd(0);
            }
        }

    };

    private void foreCloseAd(int scheduleAfterSeconds) {
        // Closing first matters: closeActivity clears skipAdViewHandler, so the navigation task
        // must be posted afterwards or it would be removed. The delay is in seconds, so 1 becomes
        // 1000 ms and 0 runs on the next loop pass.
        closeActivity();

        //navigate to main screen
        skipAdViewHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent startMainActivity = new Intent(getApplicationContext(), appHelper.getMainActivityClass());
                // CLEAR_TOP drops activities above an existing main activity instead of stacking a
                // new one.
                startMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMainActivity);
            }
        }, scheduleAfterSeconds * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "AdActivity@" + this.hashCode();
        super.onCreate(savedInstanceState);
        thisActivity = this;
        try {
            // If the helper can't be obtained or refuses the view, the user sees a toast and the
            // activity ends before anything else is set up.
            appHelper = AdNetworkManager.getAppHelper();
            appHelper.setAdView(thisActivity);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error showing ads, try again", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        utcLastBuyPrompt = appHelper.getAppPreference(TS_LAST_BUY_PROMPT, 0L);
        adNetworkManager = AdNetworkManager.getInstance();
        if (adNetworkManager == null) {
            finish();
            return;
        }
        Intent intent = getIntent();

        AdNetworkManager.AdType adType = AdNetworkManager.AdType.INTERSTITIAL;
        if (intent != null) {
            // The extra is an ordinal index into AdType; a value outside the enum's range would
            // throw here.
            adType = AdNetworkManager.AdType.values()
                    [intent.getIntExtra("adType", AdNetworkManager.AdType.INTERSTITIAL.ordinal())];
        }
        if (intent != null && intent.getBooleanExtra("shouldReward", false)) {
            // Only inform the activity about the reward completion later
            adNetworkManager.onRewardCompleted(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Inform the activity about ad closure
        AdNetworkManager.AdType finalAdType = adType;
        adNetworkManager.onAdClosed(adType, new Runnable() {
            @Override
            public void run() {
                if (finalAdType == AdNetworkManager.AdType.INTERSTITIAL)
                    ActAnalytics.reportEvent("Ad_InterstitialClosed");
                else
                    ActAnalytics.reportEvent("Ad_RewardedClosed");
                hideProgress();
                // A close after the ad opened counts as success (true), unlike skipAd and the
                // rewarded-failure path, which report false.
                appHelper.processAdResult(finalAdType, true);
                closeActivity();
            }
        });

        // Inform the activity about ad opening
        adNetworkManager.onAdOpened(adType, new Runnable() {
            @Override
            public void run() {
                // Clearing the flag keeps the pending skip button hidden once the ad is on screen.
                showSkipButton = false;
                if (finalAdType == AdNetworkManager.AdType.INTERSTITIAL)
                    ActAnalytics.reportEvent("Ad_InterstitialDisplayed");
                else
                    ActAnalytics.reportEvent("Ad_RewardedDisplayed");
                hideProgress();
                // Cancels the fallback in-house ad and the rewarded-failure timers since the ad
                // did open.
                showDefaultAdHandler.removeCallbacksAndMessages(null);
                rewardedAdFailedToOpenHandler.removeCallbacksAndMessages(null);
                // Replaces this callback with null for the type, so later open events don't repeat
                // this work.
                adNetworkManager.onAdOpened(finalAdType, null);

            }
        });

        // Inform the activity about ad clicks
        adNetworkManager.onAdClicked(adType, new Runnable() {
            @Override
            public void run() {
                if (finalAdType == AdNetworkManager.AdType.INTERSTITIAL)
                    ActAnalytics.reportEvent("Ad_InterstitialClicked");
                else
                    ActAnalytics.reportEvent("Ad_RewardedClicked");
                hideProgress();
                // Like the open callback, this one unregisters itself after its first click.
                adNetworkManager.onAdClicked(finalAdType, null);
            }
        });

        boolean freeUserNeedsToWatchAds = showBuyIfRequired();

        if(!freeUserNeedsToWatchAds){
            // Request the ad after a short delay
            showAdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The second argument is passed as true; its meaning lies in AdNetworkManager.
                    adNetworkManager.showAd(finalAdType, true);
                }
            }, 500);
        }
        showSkipButton = true;
        // If the ad hasn't opened within 3 seconds, the helper is asked to show a skip button.
        showSkipButtonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(showSkipButton)
                    appHelper.showSkipButton(thisActivity);

            }
        }, 3000);
    }

    public void hideProgress() {
        appHelper.hideProgress(thisActivity);
    }

    @Override
    public void onBackPressed() {
        // Saves the total and watched ad counts before closing, so an interrupted sequence can be
        // resumed later.
        appHelper.storeIncompleteAdSequence(AdViewManager.getInstance().getTotalNumberOfAds(),
                AdViewManager.getInstance().getAdsWatched());
        closeActivity();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    public void onBtnBuyNowClick(View v) {
        Handler buyClickHandler = new Handler();
        Runnable buyClickRunnable = new Runnable() {

            @Override
            public void run() {
            }
        };
        // The posted runnable is empty, so only the toast, analytics event and close take effect.
        buyClickHandler.postDelayed(buyClickRunnable, 100);
        Toast.makeText(this, "Buy Data Now", Toast.LENGTH_SHORT).show();
        ActAnalytics.reportEvent("AdScr_BuyPremium");
        closeActivity();
    }

    public void showDefaultAd() {
        ActAnalytics.reportEvent("InhouseAdScr");
        Intent i = new Intent(AdActivity.this, DefaultAdActivity.class);
        startActivity(i);
    }


    public void onBtnCommercialBreakClick(View v) {
        Handler userInitiatedAdHandler = new Handler();
        Runnable userInitiatedAdRunnable = new Runnable() {

            @Override
            public void run() {
                AdViewManager.getInstance().showOneAd();
            }

        };
        // The request is posted on a fresh Handler that closeActivity doesn't clear, so the next
        // ad still starts 100 ms after this activity finishes.
        userInitiatedAdHandler.postDelayed(userInitiatedAdRunnable, 100);
        closeActivity();
    }

    public void onBtnVideoRewardClick(View v) {
        // Stops a pending or repeating skip dialog before another ad is requested.
        skipAdViewHandler.removeCallbacksAndMessages(null);
        Handler userInitiatedAdHandler = new Handler();
        Runnable userInitiatedAdRunnable = new Runnable() {

            @Override
            public void run() {
                AdViewManager.getInstance().showOneAd();

            }

        };
        userInitiatedAdHandler.postDelayed(userInitiatedAdRunnable, 100);
        closeActivity();

    }

    public void skipAd(View v) {
        // Both ad types are preloaded before closing, then the last shown type is reported as not
        // completed.
        AdNetworkManager.getInstance().loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        AdNetworkManager.getInstance().loadAd(AdNetworkManager.AdType.REWARDED);
        closeActivity();
        AdViewManager.getInstance().processAdResult(AdNetworkManager.getLastAdType(), false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
