/*
 * Coordinates full-screen ads through one shared instance that init creates. init stores the app
 * helper, reuses or creates the AdNetworkManager, and schedules an interstitial load half a second
 * later. showAdsIfRequired, startAdChainWithAds and showOneAd each launch AdActivity with an ad
 * type and a reward flag. When processAdResult is called after an ad, it stamps the view time and
 * received bytes, counts down the remaining ads and starts the next one. After the last ad it
 * prefetches and runs the stored finish callback. The remaining count, the chain total and the
 * one-shot callback are static fields shared by these calls.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.widget.Toast;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class AdViewManager {
    private final static long AD_SHOW_INTERVAL_SEC = 120L;
    /**
     * These preference keys store the received-byte counter and the epoch-seconds time of the last
     * ad view.
     */
    public final static String LAST_AD_VIEW_BYTES = "last_ad_view_bytes";
    public final static String TS_LAST_AD_VIEW = "ts_last_ad_view";
    private final static String TAG = "AdViewManager";
    /**
     * This stays null until init runs, so getInstance returns null before that.
     */
    private static AdViewManager staticInstanceAdViewManager = null;
    /**
     * The field is static so resetLastAdViewBytes can reach it, but only the constructor assigns
     * it, which happens inside init.
     */
    private static IAppHelper appHelper;
    private static Runnable _onAdFinishedCallback = null;
    /**
     * This counts the ads still to show in the current chain, and processAdResult decrements it
     * after each ad. With 3 total and 1 remaining, getAdsWatched returns 2.
     */
    private static int _numInterstitialsToShow = 0;
    /**
     * Only startAdChainWithAds assigns this, so other entry points leave the previous chain's
     * total in place.
     */
    private static int totalAdsToShow = 0;
    private static AdNetworkManager adNetworkManager;
    /**
     * The value -1 means the time has not been read from preferences yet, and getUTCLastAdView
     * loads it lazily on first use.
     */
    private long utcLastAdView = -1L;
    private Handler adPreloadHandler = new Handler();
    private Runnable adPreloadRunnable = new Runnable() {
        @Override
        public void run() {
            adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        }
    };

    private AdViewManager(IAppHelper _appHelper) {
        appHelper = _appHelper;
    }

    public static AdViewManager getInstance() {
        return staticInstanceAdViewManager;
    }

    public static long getUsageBytes() {
        // This is the byte count TrafficStats reports as received by this app's UID, and it is
        // stored each time an ad is viewed.
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    public static void init(IAppHelper _appHelper) {
        // A second init call or a null helper is ignored, so the first helper and instance remain
        // in use.
        if (staticInstanceAdViewManager != null || _appHelper == null) {
            return;
        }
        staticInstanceAdViewManager = new AdViewManager(_appHelper);
        adNetworkManager = AdNetworkManager.getInstance();
        // An existing AdNetworkManager is reused, and one is initialised only when none exists
        // yet.
        if (adNetworkManager == null) {
            AdNetworkManager.init(_appHelper);
            adNetworkManager = AdNetworkManager.getInstance();
        }
        staticInstanceAdViewManager.initAds();
    }

    public static void resetLastAdViewBytes(Context ctx, long byteValue) {
        // This stores the caller's value as the byte baseline instead of reading the current
        // counter.
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES, byteValue);
    }

    private void initAds() {
        // The first interstitial load is delayed by 500 ms after init.
        adPreloadHandler.postDelayed(adPreloadRunnable, 500);
    }

    private boolean isAdDue() {
        // No ad is due while rewarded minutes remain and rewarded ads are enabled, as decided by
        // isInRewardedMode.
        if (isInRewardedMode()) {
            return false;
        }
        return true;
    }

    private boolean isRewardedAdEnabled() {
        // The config value must be exactly 1, and the default of 0 keeps rewarded ads off.
        return AppConfig.getInt("enable_rewarded_ads", 0) == 1;
    }

    private void preFetchAd() {
        adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        if (isRewardedAdEnabled()) {
            adNetworkManager.loadAd(AdNetworkManager.AdType.REWARDED);
        }
    }

    private void resetAndShowInHouseAd() {
        // This re-initialises the network manager, then opens DefaultAdActivity with no extras, so
        // that screen is not treated as part of a chain.
        AdNetworkManager.init(appHelper);

        Intent intent = new Intent(appHelper.getAppContext(),
                DefaultAdActivity.class);
        // An activity started from the application context rather than an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appHelper.getAppContext()
                .startActivity(intent);
    }

    private void setLastAdViewBytes() {
        long usageBytes = getUsageBytes();
        appHelper.saveAppPreference(LAST_AD_VIEW_BYTES, usageBytes);
    }

    private void setUTCLastAdView(long utcLastTime) {
        // The time is cached in memory and also persisted, so later reads skip the preference
        // lookup.
        utcLastAdView = utcLastTime;
        appHelper.saveAppPreference(TS_LAST_AD_VIEW, utcLastAdView);
    }

    public int getAdsWatched() {
        return totalAdsToShow - _numInterstitialsToShow;
    }

    public int getTotalNumberOfAds() {
        return totalAdsToShow;
    }

    public long getUTCLastAdView() {
        if (utcLastAdView < 0) {
            utcLastAdView = appHelper.getAppPreference(TS_LAST_AD_VIEW, 0L);
        }
        // If never viewed an ad then set now
        if (utcLastAdView == 0L) {
            // setAdViewedNow also stores the current byte counter, so a first query stamps both
            // values at once.
            setAdViewedNow();
        }

        return utcLastAdView;
    }

    public boolean isInRewardedMode() {
        boolean ret = false;
        int remainingMinutes = 0;
        // If the reward manager throws, the remaining minutes stay at 0, which means the app is
        // not in rewarded mode.
        try {
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            remainingMinutes = rewardManager.getRewardedMinutesRemaining();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ret = remainingMinutes > 0;

        // Remaining minutes only count while the config flag enables rewarded ads.
        if (ret && !isRewardedAdEnabled()) {
            ret = false;
        }
        return ret;
    }

    public void onPauseCB(final Context context) {
        adNetworkManager.onPauseCB(context);
    }

    public void onResumeCB(final Context context) {
        adNetworkManager.onResumeCB(context);
    }

    /**
     * The counter is decremented after each ad. With a chain of 3, the first result leaves 2, and
     * the toast shows 3 - (2 - 1) = 2, which reads "Starting Ad (2/3)".
     */
    public void processAdResult(AdNetworkManager.AdType adType, boolean rewardedComplete) {
        setAdViewedNow();
        _numInterstitialsToShow--;

        if (rewardedComplete) {
            recordReward();
        }

        if (_numInterstitialsToShow > 0) {
            // The next ad is posted to a Handler on the current thread's looper, so it launches
            // after this call returns.
            new Handler().post(new Runnable() {
                public void run() {
                    if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                        if (UtilMethods.isSliderEnabled()) {
                            UtilMethods.showToast(appHelper.getAppContext(),
                                    "Starting Ad (" + (totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + totalAdsToShow + ")");
                        }
                        showAd(AdNetworkManager.AdType.REWARDED, true);
                    } else {
                        if (UtilMethods.isSliderEnabled()) {
                            UtilMethods.showToast(appHelper.getAppContext(),
                                    "Starting Ad (" + (totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + totalAdsToShow + ")");
                        }
                        showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
                    }
                }
            });
            return;
        }

        // This point is reached only when no ads remain. The callback runs once and is then
        // cleared, so a later result cannot fire it again.
        preFetchAd();
        if (_onAdFinishedCallback != null) {
            _onAdFinishedCallback.run();
            _onAdFinishedCallback = null;
        }
    }

    public void recordReward() {
        // Any exception is swallowed, and if recordReward throws, appHelper.rewardRecorded is
        // skipped.
        try {
            RewardManager rewardManager = RewardManager.getInstance(appHelper.getAppContext());
            rewardManager.recordReward();
            appHelper.rewardRecorded();
        } catch (Exception e) {
            return;
        }
        return;
    }

    public void setAdViewedNow() {
        // The time is stored in whole seconds since the epoch.
        setUTCLastAdView(System.currentTimeMillis() / 1000);
        setLastAdViewBytes();
    }

    public void showAd(AdNetworkManager.AdType adType, boolean rewardedComplete) {

        // The current activity is used as the context here, unlike the in-house paths that use the
        // application context with NEW_TASK.
        Intent intent = new Intent(appHelper.getCurrentActivity(), AdActivity.class);

        // The type is passed as its enum ordinal, so reordering AdType changes which ad the
        // receiver sees.
        intent.putExtra("adType", adType.ordinal());
        intent.putExtra("shouldReward", rewardedComplete);

        appHelper.getCurrentActivity()
                .startActivity(intent);
    }

    public void showAdsIfRequired(int numInterstitialsToShow, Boolean rewardedPreffered, Runnable onAdFinishedCallback) {
        // An ad is shown only when at least one is requested, the license is free and isAdDue
        // allows it. Otherwise the callback runs immediately.
        if (numInterstitialsToShow >= 1 &&
                UtilMethods.isFreeUser(ActAPI.getLicenseState()) &&
                isAdDue()) {
            if (UtilMethods.isSliderEnabled()) {
                // With the slider enabled, control passes to showAdOptionsAndConnect, and the
                // callback is neither stored nor run.
                appHelper.showAdOptionsAndConnect();
                return;
            }

            _onAdFinishedCallback = onAdFinishedCallback;
            _numInterstitialsToShow = numInterstitialsToShow;

            int rewardedEnabledForInterstitials = AppConfig.getInt("show_rewarded_for_interstitial", 0);
            // A rewarded ad is chosen only if the caller prefers it, the config flag is 1 and one
            // is ready. Otherwise an interstitial is shown, with a toast in debug ad mode
            // explaining why.
            if (rewardedPreffered &&
                    rewardedEnabledForInterstitials == 1 &&
                    adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else {
                if (AppConfig.isInDebugAdMode() && (rewardedEnabledForInterstitials == 1) && rewardedPreffered) {
                    Toast.makeText(appHelper.getAppContext(), "Rewarded ad not ready", Toast.LENGTH_LONG).show();
                }
                showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
            }
        } else {
            if (onAdFinishedCallback != null) {
                onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
        }
    }

    public void showOneAd() {
        // With rewarded ads enabled and force_reward_normal_ads set, an interstitial is shown, or
        // the in-house ad if none is ready. Otherwise a ready rewarded ad is shown, then an
        // interstitial if the fallback flag is on, then the in-house ad.
        if (isRewardedAdEnabled()) {
            if (AppConfig.getInt("force_reward_normal_ads", 0) == 1) {
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                    // Setting the count to 1 lets processAdResult decrement it to 0 and finish the
                    // sequence.
                    _numInterstitialsToShow = 1;
                    showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
                } else {
                    resetAndShowInHouseAd();
                }
                return;
            }
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                showAd(AdNetworkManager.AdType.REWARDED, true);
            } else if (AppConfig.getInt("enable_rewarded_fallback", 0) == 1 && adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                _numInterstitialsToShow = 1;
                showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
            } else {
                resetAndShowInHouseAd();
            }
        } else {
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
            } else {
                resetAndShowInHouseAd();
            }
        }
    }

    public void startAdChain(int minuteToReward, int adsToShow, int totalAds, int shouldConnect) {

        // The in-house screen is launched as a chain, and DefaultAdActivity reads these extras to
        // start startAdChainWithAds.
        Intent intent = new Intent(appHelper.getAppContext(), DefaultAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("partOfAdChain", true);
        intent.putExtra("minutesToReward", minuteToReward);
        intent.putExtra("adsToShow", adsToShow);
        intent.putExtra("totalAds", totalAds);
        intent.putExtra("shouldConnect", shouldConnect);
        appHelper.getAppContext()
                .startActivity(intent);
    }

    public void startAdChainWithAds(int numInterstitialsToShow, int totalAdsWatched, Runnable onAdFinishedCallback) {
        // The total is set before the count check, so even an empty chain updates it.
        totalAdsToShow = totalAdsWatched;
        if (numInterstitialsToShow < 1) {
            if (onAdFinishedCallback != null) {
                onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
            return;
        }

        _onAdFinishedCallback = onAdFinishedCallback;
        _numInterstitialsToShow = numInterstitialsToShow;
        // The first ad is rewarded if one is ready, and an interstitial is shown otherwise.
        if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
            showAd(AdNetworkManager.AdType.REWARDED, true);
        } else {
            showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
        }
    }
}
