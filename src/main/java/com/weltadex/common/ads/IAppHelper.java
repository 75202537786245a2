package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

/**
 * What the ad screens, the ad managers and the usage check need from the app: its context and
 * current activity, its preferences, the ad screens' views and the ids from its resources.
 */
public interface IAppHelper {
    Context getAppContext();

    Activity getCurrentActivity();

    Class<?> getMainActivityClass();

    long getAppPreference(String key, long defValue);

    void saveAppPreference(String key, long value);

    void saveAppPreference(String key, boolean value);

    /** Sets the ad screen's view: progress, skip, buy, commercial-break and video-reward buttons. */
    void setAdView(Activity adActivity);

    void showSkipButton(Activity adActivity);

    void hideProgress(Activity adActivity);

    void showOptionToBuy(Activity adActivity);

    /** Sets the in-house ad screen's view and returns its close button. */
    ImageButton setDefaultAdView(Activity defaultAdActivity, boolean partOfAdChain);

    void processAdResult(AdNetworkManager.AdType adType, boolean rewardedComplete);

    void rewardRecorded();

    void storeIncompleteAdSequence(int totalAds, int adsWatched);

    void showAdOptionsAndConnect();

    void connectAfterAdChain();

    String getResource_admob_interstitial_ad_unit_id();

    String getResource_admob_rewarded_ad_unit_id();

    String getResource_adincube_interstitial_ad_unit_id();

    String getResource_appodeal_asset_key();

    String getResource_fb_interstitial_ad_unit_id();

    String getResource_hyprmx_interstitial_ad_unit_id();

    String getResource_hyprmx_rewarded_ad_unit_id();

    String getResource_ironsource_app_key();

    String getResource_mopub_interstitial_ad_unit_id();

    String getResource_mopub_rewarded_ad_unit_id();

    String getResource_ogury_asset_key();

    String getResource_tapdaq_application_id();

    String getResource_tapdaq_client_key();

    String getResource_tapdaq_interstitial_static_ad_unit_id();

    String getResource_tapdaq_interstitial_video_ad_unit_id();

    String getResource_tapdaq_rewarded_ad_unit_id();
}
