/*
 * Chooses ad networks from remote config, starts their SDKs, and loads and shows interstitial and
 * rewarded ads through AdMob, IronSource and Appodeal. A single instance made by init resolves
 * vendor lists from AppConfig keys and from the disabled-networks preference, then starts the SDKs
 * the interstitial list needs (AdMob always). loadAd asks each listed vendor to load.
 * showAd(AdType, boolean) posts RetryAdRunnable, which polls the vendor-rotating showAd until an
 * ad shows or the retries run out. SDK listeners clear loading flags, report analytics events and
 * post the registered Runnables 100 ms later; most of this state sits in static fields shared by
 * every path.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The constructor is private, so the only instance is the one init stores in
 * staticInstanceAdNetworkManager.
 */
public class AdNetworkManager {
	/**
	 * Name of the private SharedPreferences file that holds the disabled-networks list.
	 */
	public static final String AD_MGR_PREFS = "admanager";

	private static final String HYPRMX_TAG = "HyprMX Ad";
	private static final String NAME_ANY = "any";
	private static final String NAME_ADMOB = "admob";
	private static final String NAME_FB = "FB";
	private static final String NAME_MOPUB = "mopub";
	private static final String NAME_ADINCUBE = "adincube";
	private static final String NAME_TAPDAQ = "tapdaq";
	private static final String NAME_HYPRMX = "hyprmx";
	private static final String NAME_IRONSRC = "ironsrc";
	private static final String NAME_APPODEAL = "appodeal";
	/**
	 * The stored value is one string and is checked with String.contains, so a value such as
	 * "ironsrc,appodeal" disables both of those vendor names.
	 */
	private static final String PREF_DISABLED_AD_NETWORKS = "disabled_ad_networks";
	/**
	 * Filled in the constructor; looking up an unknown or null name returns null, and callers
	 * treat a null vendor as "not ready" and "nothing to load".
	 */
	private HashMap<String, AdVentor_t> vendorNameToAdVendorMap;

	public enum AdType {
		INTERSTITIAL,
		REWARDED,
	}

	/**
	 * VENDOR_ANY is not a real network; isAdReady and showAd expand it to the current vendor list
	 * for the ad type.
	 */
	enum AdVentor_t {
		VENDOR_ANY,
		VENDOR_ADMOB,
		VENDOR_FB,
		VENDOR_MOPUB,
		VENDOR_ADINCUBE,
		VENDOR_TAPDAQ,
		VENDOR_HYPRMX,
		VENDOR_IRONSRC,
		VENDOR_APPODEAL
	}

	private static SharedPreferences adManagerSharedPref;
	private static IAppHelper appHelper;
	private static AdNetworkManager staticInstanceAdNetworkManager;

	private static final String TAG = "AdNetworkManager";

	/**
	 * Snapshot of the interstitial vendor list taken by the last initAdNetworks run; loadAd
	 * compares against it to spot a config change.
	 */
	private static ArrayList<AdVentor_t> initAdVendorsList;

	/**
	 * Used in place of a disabled primary vendor, and as the first alternative when the fallback
	 * would equal the primary.
	 */
	private static AdVentor_t defaultPrimaryAdVendor = AdVentor_t.VENDOR_ADINCUBE;

	private EnumMap<AdVentor_t, String> adVendorToNameMap = null;

	/**
	 * The order of steps matters: disabledAdNetworks and both maps must be set before
	 * initAdNetworks, because resolving vendors reads the disabled string and calls
	 * getAdVendorFromName.
	 */
	private AdNetworkManager(IAppHelper appHelperIn) {
		appHelper = appHelperIn;
		adManagerSharedPref = appHelper.getAppContext().getSharedPreferences(AD_MGR_PREFS, Context.MODE_PRIVATE);
		disabledAdNetworks = adManagerSharedPref.getString(PREF_DISABLED_AD_NETWORKS, "");

		vendorNameToAdVendorMap = new HashMap<>();
		vendorNameToAdVendorMap.put(NAME_ADMOB, AdVentor_t.VENDOR_ADMOB);
		vendorNameToAdVendorMap.put(NAME_FB, AdVentor_t.VENDOR_FB);
		vendorNameToAdVendorMap.put(NAME_MOPUB, AdVentor_t.VENDOR_MOPUB);
		vendorNameToAdVendorMap.put(NAME_ADINCUBE, AdVentor_t.VENDOR_ADINCUBE);
		vendorNameToAdVendorMap.put(NAME_TAPDAQ, AdVentor_t.VENDOR_TAPDAQ);
		vendorNameToAdVendorMap.put(NAME_HYPRMX, AdVentor_t.VENDOR_HYPRMX);
		vendorNameToAdVendorMap.put(NAME_IRONSRC, AdVentor_t.VENDOR_IRONSRC);
		vendorNameToAdVendorMap.put(NAME_APPODEAL, AdVentor_t.VENDOR_APPODEAL);

		adVendorToNameMap = new EnumMap<>(AdVentor_t.class);
		adVendorToNameMap.put(AdVentor_t.VENDOR_ADMOB, NAME_ADMOB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_FB, NAME_FB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_MOPUB, NAME_MOPUB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_ADINCUBE, NAME_ADINCUBE);
		adVendorToNameMap.put(AdVentor_t.VENDOR_TAPDAQ, NAME_TAPDAQ);
		adVendorToNameMap.put(AdVentor_t.VENDOR_HYPRMX, NAME_HYPRMX);
		adVendorToNameMap.put(AdVentor_t.VENDOR_IRONSRC, NAME_IRONSRC);
		adVendorToNameMap.put(AdVentor_t.VENDOR_APPODEAL, NAME_APPODEAL);

		initAdNetworks();
	}

	/**
	 * Starts one AdMob interstitial request for the current activity. isAdmobAdLoading is set
	 * before the asynchronous load, so isAdReady reports not-ready and loadVendorAd won't issue a
	 * second request until a load callback clears it.
	 */
	private void doOnPostAdmobInit() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		isAdmobAdLoading = true;
		Activity currentActivity = appHelper.getCurrentActivity();
		final String adUnitId = getAdMobAdUnitId(AdType.INTERSTITIAL);
		final InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);

				mAdmobInterstitialAd = null;
				ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_ADMOB", "Ads", "Ads");
				isAdmobAdLoading = false;
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				super.onAdLoaded(interstitialAd);
				mAdmobInterstitialAd = interstitialAd;
				isAdmobAdLoading = false;
				// Must run after mAdmobInterstitialAd is assigned, since it installs the callbacks
				// on that object.
				setAdmobInterstitialCallbacks();
				ActAnalytics.reportEvent("Ad_LoadInterstitialSucceeded_ADMOB", "Ads", "Ads");
				if (onInterstitialAdLoadedCallback != null) {
					// When loadAndDisplayAd is waiting, this callback is its onVendorAdReady,
					// which then shows the ad.
					new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
				}
			}
		};
		InterstitialAd.load(currentActivity, adUnitId, adRequest, adLoadCallback);
	}

	/**
	 * Width in dp is pixels divided by density; for example 1080 px at density 2.625 gives 411,
	 * which is passed to the adaptive banner size.
	 */
	public static AdSize getAdSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	/**
	 * Reads a comma-separated vendor list. Names are not trimmed, so each piece must match a map
	 * key exactly; an unmatched piece adds a null entry.
	 */
	private AdVentor_t[] getAdditionalAdVendors() {
		List<AdVentor_t> additionalVendors = new ArrayList<>();
		String additionalAdVendors = AppConfig.getString("additional_ad_vendors", null);
		if (additionalAdVendors != null) {
			String[] additionalAdVendorList = additionalAdVendors.split(",");
			for (String additionalAdVendor : additionalAdVendorList) {
				additionalVendors.add(getAdVendorFromName(additionalAdVendor));
			}
		}
		return additionalVendors.toArray(new AdVentor_t[0]);
	}

	public static IAppHelper getAppHelper() {
		return appHelper;
	}
	/**
	 * A JSON array in interstitial_networks or rewarded_networks wins, e.g. ["appodeal","admob"]
	 * gives [VENDOR_APPODEAL, VENDOR_ADMOB]. Without it the list starts with the primary vendor;
	 * interstitials then add the fallback and the additional vendors, so rewarded gets only the
	 * primary.
	 */
	private AdVentor_t[] getCurrentAdVendorsForAdType(AdType forType) {
		List<AdVentor_t> adVendors = new ArrayList<>();
		String networks = null;
		if (forType == AdType.INTERSTITIAL) {
			networks = AppConfig.getString("interstitial_networks", null);
		} else if (forType == AdType.REWARDED) {
			networks = AppConfig.getString("rewarded_networks", null);
		}
		if (networks != null) {
			try {
				JSONArray array = new JSONArray(networks);
				for (int i = 0; i < array.length(); i++) {
					String vendorName = (String) array.get(i);
					AdVentor_t vendor = getAdVendorFromName(vendorName);
					adVendors.add(vendor);
				}

			} catch (JSONException e) {
			}
		} else {
			// add the primary vendors first
			adVendors.add(getPrimaryAdVendor());
			if (forType == AdType.INTERSTITIAL) {
				adVendors.add(getFallbackAdVendor());
				AdVentor_t[] additionalVendors = getAdditionalAdVendors();
				for (AdVentor_t vendor : additionalVendors) {
					adVendors.add(vendor);
				}
			}
		}
			return adVendors.toArray(new AdVentor_t[0]);
	}


	/**
	 * Takes the override name when enabled, else fallback_ad_vendor, else admob; a disabled name
	 * also becomes admob. If the result equals the primary, it switches to defaultPrimaryAdVendor,
	 * or to AdMob when the primary already is the default. Example: with no primary configured,
	 * the primary is null and an unknown fallback name is also null, so the two match and the
	 * fallback becomes VENDOR_ADINCUBE.
	 */
	private AdVentor_t getFallbackAdVendor() {
		String fallbackAdNetworkAdVendor = null;
		if (AppConfig.getInt("enable_fallback_vendor_override", 0) == 1) {
			fallbackAdNetworkAdVendor = AppConfig.getString("override_fallback_vendor", null);
		}
		if (fallbackAdNetworkAdVendor == null) {
			if (AppConfig.getString("fallback_ad_vendor", null) != null) {
				fallbackAdNetworkAdVendor = AppConfig.getString("fallback_ad_vendor", null);
			}
		}
		boolean isFallbackVendorDisabled = false;
		if (fallbackAdNetworkAdVendor != null) {
			if (disabledAdNetworks.contains(fallbackAdNetworkAdVendor)) {
				isFallbackVendorDisabled = true;
			}
		}

		if (fallbackAdNetworkAdVendor == null || isFallbackVendorDisabled) {
			fallbackAdNetworkAdVendor = NAME_ADMOB;
		}
		AdVentor_t fallbackVendor = getAdVendorFromName(fallbackAdNetworkAdVendor);
		AdVentor_t primaryVendor = getPrimaryAdVendor();
		if (fallbackVendor == primaryVendor) {
			if (!defaultPrimaryAdVendor.equals(primaryVendor)) {
				fallbackVendor = defaultPrimaryAdVendor;
			} else {
				if (getAdVendorFromName(NAME_ADMOB) != primaryVendor) {
					fallbackVendor = getAdVendorFromName(NAME_ADMOB);
				}
			}
		}
		// A fallback that still equals the primary is returned as null, so the vendor list never
		// gets the same vendor twice this way.
		if (fallbackVendor == primaryVendor) {
			fallbackVendor = null;
		}
		return fallbackVendor;
	}

	/**
	 * Returns null until init has run with a non-null helper.
	 */
	public static AdNetworkManager getInstance() {
		return staticInstanceAdNetworkManager;
	}

	static AdType getLastAdType() {
		return lastAdType;
	}

	/**
	 * The override applies only when enable_primary_vendor_override is 1. A disabled name yields
	 * defaultPrimaryAdVendor. When no name is configured, the map lookup of null returns null, and
	 * that null becomes the first list entry.
	 */
	private AdVentor_t getPrimaryAdVendor() {
		AdVentor_t primaryVendor;
		String primaryAdNetworkAdVendor = null;
		if (AppConfig.getInt("enable_primary_vendor_override", 0) == 1) {
			primaryAdNetworkAdVendor = AppConfig.getString("override_primary_vendor", null);
		}
		if (primaryAdNetworkAdVendor == null) {
			if (AppConfig.getString("primary_ad_vendor", null) != null) {
				primaryAdNetworkAdVendor = AppConfig.getString("primary_ad_vendor", null);
			}
		}
		if (primaryAdNetworkAdVendor != null && disabledAdNetworks.contains(primaryAdNetworkAdVendor)) {
			primaryVendor = defaultPrimaryAdVendor;
		} else {
			primaryVendor = getAdVendorFromName(primaryAdNetworkAdVendor);
		}

		return primaryVendor;
	}

//////////////////////////////////////////////
// Ad Vendor Initialization /
//////////////////////////////////////////////

	public static void init(IAppHelper builder) {
		// Runs only once: later calls are ignored even with a different helper. Exceptions from
		// the first two loads are swallowed so that init itself does not throw.
		if (staticInstanceAdNetworkManager == null && builder != null) {
			staticInstanceAdNetworkManager = new AdNetworkManager(builder);
			try {
				staticInstanceAdNetworkManager.loadAd(AdType.INTERSTITIAL);
				staticInstanceAdNetworkManager.loadAd(AdType.REWARDED);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each SDK is started only if the interstitial list names it and its started or starting flags
	 * are both false; AdMob is started whatever the list holds.
	 */
	private void initAdNetworks() {
		// set the init Vendors List
		AdVentor_t[] initvendors = getCurrentAdVendorsForAdType(AdType.INTERSTITIAL);
		initAdVendorsList = new ArrayList<>();
		Collections.addAll(initAdVendorsList, initvendors);
		if (initAdVendorsList.contains(AdVentor_t.VENDOR_APPODEAL) && !isAppodealInitialized && !isInitializingAppodeal) {
			initAppodeal();
		}
		if (initAdVendorsList.contains(AdVentor_t.VENDOR_IRONSRC) && !isIronsourceInitialized && !isInitializingIronsource) {
			initIronsource();
		}
		if (!isAdmobInitialized && !isInitializingAdmob) {
			// always init admob
			initAdmob();
		}
	}

	private void initAdincube() {
	}

	/**
	 * Static flags read by initAdNetworks; a network is started only while both its flags are
	 * false.
	 */
	private static boolean isAdmobInitialized = false;
	private static boolean isAdincubeInitialized = false;
	private static boolean isIronsourceInitialized = false;
	private static boolean isAppodealInitialized = false;

	private static boolean isInitializingAdmob = false;
	private static boolean isInitializingIronsource = false;
	private static boolean isInitializingAppodeal = false;

	/**
	 * Does nothing without a helper. The completion listener marks AdMob ready and immediately
	 * requests the first interstitial.
	 */
	private void initAdmob() {
		if (appHelper != null) {
			isInitializingAdmob = true;
			MobileAds.initialize(appHelper.getAppContext(), new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					isInitializingAdmob = false;
					isAdmobInitialized = true;
					doOnPostAdmobInit();
				}
			});
		}
	}

	/**
	 * Initializes Appodeal for interstitials with the current activity and the key from
	 * getAppodealAppKey. The listener set here clears isAppodealLoading, reports analytics and
	 * posts the shared interstitial callbacks 100 ms later.
	 */
	private void initAppodeal() {
		isInitializingAppodeal = true;
		Appodeal.initialize(appHelper.getCurrentActivity(), getAppodealAppKey(), Appodeal.INTERSTITIAL, new ApdInitializationCallback() {
			@Override
			public void onInitializationFinished(List<ApdInitializationError> errors) {
				isAppodealInitialized = true;
			}
		});

		Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
			@Override
			public void onInterstitialClicked() {
				if (onInterstitialAdClickedCallback != null) {
					new Handler().postDelayed(onInterstitialAdClickedCallback, 100);
				}
			}

			@Override
			public void onInterstitialClosed() {
				// lastAdType is recorded when the ad closes; getLastAdType exposes it.
				lastAdType = AdType.INTERSTITIAL;
				ActAnalytics.reportEvent("Ad_InterstitialCompleted_APPODEAL", "Ads", "Ads");
				if (onInterstitialAdClosedCallback != null) {
					new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
				}

			}

			@Override
			public void onInterstitialExpired() {
			}

			@Override
			public void onInterstitialFailedToLoad() {
				ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_APPODEAL", "Ads", "Ads");
				isAppodealLoading = false;
			}

			@Override
			public void onInterstitialLoaded(boolean isPrecache) {
				isAppodealLoading = false;
				ActAnalytics.reportEvent("Ad_LoadInterstitialSucceeded_APPODEAL", "Ads", "Ads");
				if (onInterstitialAdLoadedCallback != null) {
					new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
				}
			}

			@Override
			public void onInterstitialShowFailed() {
			}

			@Override
			public void onInterstitialShown() {
				ActAnalytics.reportEvent("Ad_InterstitialDisplayed_APPODEAL", "Ads", "Ads");
			}
		});
	}

	/**
	 * The listener is registered before IronSource.init so events from the first loads are caught.
	 * isIronsourceInitialized is set right after init returns, because no completion callback is
	 * used here.
	 */
	private void initIronsource() {
		isInitializingIronsource = true;
		IronSource.setInterstitialListener(new InterstitialListener() {
			/**
			 * Invoked when the interstitial ad was loaded successfully.
			 */
			@Override
			public void onInterstitialAdReady() {
				isIronsrcLoading = false;
				ActAnalytics.reportEvent("Ad_LoadInterstitialSucceeded_IRONSRC", "Ads", "Ads");
				if (onInterstitialAdLoadedCallback != null) {
					new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
				}
			}

			/**
			 * Invoked when the interstitial ad failed to load.
			 *
			 * @param error - an object which represents a description of the error
			 */
			@Override
			public void onInterstitialAdLoadFailed(IronSourceError error) {
				ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_IRONSRC", "Ads", "Ads");
				isIronsrcLoading = false;
			}

			/**
			 * Invoked when the Interstitial Ad Unit has opened.
			 */
			@Override
			public void onInterstitialAdOpened() {
				ActAnalytics.reportEvent("Ad_InterstitialDisplayed_IRONSRC", "Ads", "Ads");
			}

			/*
			 * Invoked when the ad is closed and the user is about to return to the application.
			 */
			@Override
			public void onInterstitialAdClosed() {
				lastAdType = AdType.INTERSTITIAL;
				ActAnalytics.reportEvent("Ad_InterstitialCompleted_IRONSRC", "Ads", "Ads");
				if (onInterstitialAdClosedCallback != null) {
					new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
				}
			}

			/**
			 * Invoked when the ad failed to show.
			 *
			 * @param error - An object which represents the reason of showInterstitial failure.
			 */
			@Override
			public void onInterstitialAdShowFailed(IronSourceError error) {
			}

			/**
			 * Invoked when end user clicked on the interstitial ad
			 */
			@Override
			public void onInterstitialAdClicked() {
				if (onInterstitialAdClickedCallback != null) {
					new Handler().postDelayed(onInterstitialAdClickedCallback, 100);
				}
			}

			/**
			 * Invoked when the interstitial ad was shown successfully.
			 */
			@Override
			public void onInterstitialAdShowSucceeded() {
				// A successful show maps to the "opened" callback; onInterstitialAdOpened only
				// reports analytics.
				if (onInterstitialAdOpenedCallback != null) {
					new Handler().postDelayed(onInterstitialAdOpenedCallback, 100);
				}
			}
		});
		final Activity currentActivity = appHelper.getCurrentActivity();
		final String appID = getIronsourceAppKey();
		IronSource.init(currentActivity, appID);
		isIronsourceInitialized = true;
		IntegrationHelper.validateIntegration(currentActivity);
	}

	/**
	 * For VENDOR_ANY it returns true if any listed vendor is ready; if none is, control falls into
	 * the switch and the default case returns false. VENDOR_ADINCUBE uses the same IronSource
	 * readiness check as VENDOR_IRONSRC.
	 */
	private boolean isAdReady(AdVentor_t adVendor, AdType adType) {
		if (adVendor == null) return false;
		if (adVendor == AdVentor_t.VENDOR_ANY) {
			AdVentor_t[] vendors = getCurrentAdVendorsForAdType(adType);
			for (AdVentor_t vendor : vendors) {
				if (isAdReady(vendor, adType)) {
					return true;
				}
			}
		}
		switch (adVendor) {
			case VENDOR_IRONSRC:
			case VENDOR_ADINCUBE: {
				if (adType == AdType.INTERSTITIAL) {
					return IronSource.isInterstitialReady();
				}
				return false;
			}
			case VENDOR_APPODEAL: {
				if (adType == AdType.INTERSTITIAL) {
					return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
				}
				return false;
			}
			case VENDOR_ADMOB: {
				if (adType == AdType.INTERSTITIAL) {
					// A cached AdMob interstitial counts as ready only when no new request is in
					// flight.
					return mAdmobInterstitialAd != null && !isAdmobAdLoading;
				} else if (adType == AdType.REWARDED) {
					return mAdmobRewardedVideoAd != null;
				}
				return false;
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Registers a one-shot loaded callback, then schedules vendor loads: the first at 0 ms and
	 * every later one at 3000 ms, since the delay is not cumulative. For [ADMOB, IRONSRC,
	 * APPODEAL], AdMob loads at once and the other two both start at 3 s.
	 */
	private void loadAndDisplayAd(AdType adType) {
		Runnable onVendorAdReady = () -> {
			// clear any callbacks
			if (adType == AdType.INTERSTITIAL) {onInterstitialAdLoadedCallback = null;}
			else if (adType == AdType.REWARDED) {onRewardedAdLoadedCallback = null;}
			// Cancels the still-pending staged loads so no more vendors start loading once one is
			// ready.
			if (loadAndDisplayAdHandler != null) {
				loadAndDisplayAdHandler.removeCallbacksAndMessages(null);
				loadAndDisplayAdHandler = null;
			}
			showAd(AdVentor_t.VENDOR_ANY, adType);
		};
		onAdLoaded(adType, onVendorAdReady);
		loadAndDisplayAdHandler = new Handler();
		AdVentor_t[] adVendorsToLoad = getCurrentAdVendorsForAdType(adType);
		int loadAdInterval = 0;
		for (AdVentor_t adVendor: adVendorsToLoad) {
			loadAndDisplayAdHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A staged load runs only while the loaded callback is still registered,
					// meaning no vendor has reported ready yet.
					if ((adType == AdType.INTERSTITIAL && onInterstitialAdLoadedCallback != null) ||
							(adType == AdType.REWARDED && onRewardedAdLoadedCallback != null)) {
						loadVendorAd(adVendor, adType);
					}
				}
			}, loadAdInterval);
			loadAdInterval = 3000;
		}
	}

	///////////////////////////////////////////////////
	// Member Methods
	///////////////////////////////////////////////////

	private boolean isIronsrcLoading;
	private boolean isAppodealLoading;
	/**
	 * Returns early for null or already-ready vendors. Vendors without a case below get only the
	 * analytics event.
	 */
	private void loadVendorAd(AdVentor_t adVendor, AdType adType) {
		if (adVendor == null) {
			return;
		}
		if (isAdReady(adVendor,adType)) return;
		if (adType == AdType.INTERSTITIAL) {
			ActAnalytics.reportEvent("Ad_LoadInterstitial", "Ads", "Ads");
		} else {
			ActAnalytics.reportEvent("Ad_LoadRewarded", "Ads", "Ads");
		}
		switch (adVendor) {
			case VENDOR_IRONSRC: {
				if (adType == AdType.INTERSTITIAL) {
					if (!IronSource.isInterstitialReady() && !isIronsrcLoading) {
						isIronsrcLoading = true;
						IronSource.loadInterstitial();
					}
				}
				break;
			}
			case VENDOR_APPODEAL: {
				if (adType == AdType.INTERSTITIAL) {
					if (!isAppodealLoading) {
						if (!Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
							isAppodealLoading = true;
						}
					}
				}
				break;
			}
			case VENDOR_ADMOB:
				if (adType == AdType.INTERSTITIAL) {
					if (mAdmobInterstitialAd == null && !isAdmobAdLoading) {
						try {
							// If starting the request throws, the flag is reset so a later call
							// can try again.
							doOnPostAdmobInit();
						} catch (Exception e) {
							isAdmobAdLoading = false;
						}
					}
				}
				break;
		}
	}

	/**
	 * Polls showAd every 5000 ms. Starting from retryCount 1, each failed attempt increments it;
	 * reaching 10 ends the chain, so at most 9 attempts run over about 40 s. Every retry targets
	 * interstitials, whatever adType the first run used.
	 */
	public class RetryAdRunnable implements Runnable {
		AdType adType;
		boolean loadIfNotReady;
		int retryCount;

		RetryAdRunnable(AdType adType, boolean loadIfNotReady, int retryCount) {
			this.adType = adType;
			this.loadIfNotReady = loadIfNotReady;
			this.retryCount = retryCount;
		}

		public void run() {
			if (!showAd(AdVentor_t.VENDOR_ANY, adType)) {
				// give up after 10 attempts or once an ad is showing
				if (++retryCount == 10 || isShowingAd) {
					retryCount = -1;
				}
				// Each failed attempt also asks every listed vendor to load again.
				loadAd(AdType.INTERSTITIAL);
				try {
					if (retryCount != -1) {
						retryAdHandler.postDelayed(new RetryAdRunnable(AdType.INTERSTITIAL, loadIfNotReady, retryCount), 5000);
					}
				} catch (Exception e) {
				}
			}
			// retryCount is -1 only after a failed final attempt, so this falls back to
			// loadAndDisplayAd only when retries ran out and nothing is showing.
			if (loadIfNotReady && retryCount == -1 && !isShowingAd) {
				loadAndDisplayAd(AdType.INTERSTITIAL);
			}
		}
	}

	/**
	 * Single-slot callbacks: registering a new one replaces the previous one. SDK listeners post
	 * them 100 ms after the event.
	 */
	private Runnable onInterstitialAdLoadedCallback = null;
	private Runnable onInterstitialAdOpenedCallback = null;
	private Runnable onInterstitialAdClickedCallback = null;
	private Runnable onInterstitialAdClosedCallback = null;

	private Runnable onRewardedAdLoadedCallback = null;
	private Runnable onRewardedAdOpenedCallback = null;
	private Runnable onRewardedAdClickedCallback = null;
	private Runnable onRewardedAdCompletedCallback = null;
	private Runnable onRewardedAdClosedCallback = null;

	/**
	 * The type argument is ignored; the interstitial and rewarded slots both get the same
	 * callback.
	 */
	void onAdClicked(AdType type, Runnable callback) {
		onInterstitialAdClickedCallback = callback;
		onRewardedAdClickedCallback = callback;
	}

	/**
	 * isShowingAd is cleared when the close callback is registered, not when an ad actually
	 * closes.
	 */
	void onAdClosed(AdType type, Runnable callback) {
		onInterstitialAdClosedCallback = callback;
		onRewardedAdClosedCallback = callback;
		isShowingAd = false;
	}

	void onAdLoaded(AdType type, Runnable callback) {
		if (type == AdType.INTERSTITIAL) {
			onInterstitialAdLoadedCallback = callback;
		} else if (type == AdType.REWARDED) {
			onRewardedAdLoadedCallback = callback;
		}
	}

	/**
	 * isShowingAd is set when the open callback is registered, which stops RetryAdRunnable chains.
	 */
	void onAdOpened(AdType type, Runnable callback) {
		onInterstitialAdOpenedCallback = callback;
		onRewardedAdOpenedCallback = callback;
		isShowingAd = true;
	}

	void onRewardCompleted(Runnable callback) {
		onRewardedAdCompletedCallback = callback;
	}

	public void onPauseCB(Context context) {
	}

	public void onResumeCB(Context context) {
	}

	/**
	 * Vendors already shown in the current rotation cycle; showAd skips them until every listed
	 * vendor has had a turn.
	 */
	private static ArrayList<AdVentor_t> lastAdVendors = new ArrayList<>();
	private static AdType lastAdType = AdType.REWARDED;
	/**
	 * Created when the class is initialized, so it uses the looper of the thread that first loads
	 * the class.
	 */
	private static Handler retryAdHandler = new Handler();

	private static boolean isShowingAd = false;

	/**
	 * Read once in the constructor from the preferences file; later preference changes are not
	 * seen.
	 */
	private static String disabledAdNetworks;
	/**
	 * The first attempt is posted at once with retryCount 1.
	 */
	void showAd(AdType adType, boolean loadIfNotReady) {
		retryAdHandler.post(new RetryAdRunnable(adType, loadIfNotReady, 1));
	}

	/**
	 * Rotation example: vendors [A, B] with lastAdVendors [A] skips A and shows B if ready, making
	 * the list [A, B]; on the next call the sizes match, so the list is cleared and A is eligible
	 * again.
	 */
	private boolean showAd(AdVentor_t adVendor, AdType adType) {
		if (adType == AdType.INTERSTITIAL) {
			ActAnalytics.reportEvent("Ad_ShowInterstitial", "Ads", "Ads");
			// For the VENDOR_ANY call the event name ends in "VENDOR_ANY"; the recursive call for
			// the chosen vendor reports its own name as well.
			ActAnalytics.reportEvent("Ad_ShowInterstitial_" + adVendor.name().toUpperCase(), "Ads", "Ads");
		} else {
			ActAnalytics.reportEvent("Ad_RequestShowRewarded", "Ads", "Ads");
			ActAnalytics.reportEvent("Ad_RequestShowRewarded_" + adVendor.name().toUpperCase(), "Ads", "Ads");
		}
		boolean shuffledAds = false;
		if (adVendor == AdVentor_t.VENDOR_ANY) {
			AdVentor_t[] vendors = getCurrentAdVendorsForAdType(adType);
			for (AdVentor_t vendor : vendors) {
				if (lastAdVendors.size() > 0) {
					if (lastAdVendors.size() == vendors.length) {
						lastAdVendors.clear();
					}
					if (lastAdVendors.indexOf(vendor) != -1) {
						continue; // skip if it exists
					}
				}
				if (isAdReady(vendor, adType)) {
					showAd(vendor, adType);
					lastAdVendors.add(vendor);
					return true; // break as we found an ad that is ready
				}
			}
			shuffledAds = vendors.length > 0;
		}
		// If vendors were skipped and none was ready, the rotation is reset and the search runs
		// once more from scratch. That second pass cannot recurse again, because the list starts
		// empty.
		if (lastAdVendors.size() > 0 && shuffledAds) { // reset if we starting shuffling
			lastAdVendors.clear();
			return showAd(AdVentor_t.VENDOR_ANY, adType);
		}
		if (!isAdReady(adVendor, adType)) {
			return false;
		}
		switch (adVendor) {
			case VENDOR_IRONSRC: {
				if (adType == AdType.INTERSTITIAL) {
					IronSource.showInterstitial();
				}
				break;
			}
			case VENDOR_APPODEAL:
				if (adType == AdType.INTERSTITIAL) {
					Appodeal.show(appHelper.getCurrentActivity(), Appodeal.INTERSTITIAL);
				}
				break;
			case VENDOR_ADMOB:
				if (adType == AdType.INTERSTITIAL) {
					// Cannot be null here, because isAdReady just checked mAdmobInterstitialAd for
					// AdMob interstitials.
					mAdmobInterstitialAd.show(appHelper.getCurrentActivity());
				} else {
					return false;
				}
				break;
			default: {
				return false;
			}
		}
		// In this method isShowingAd is set only inside this debug-mode block.
		if (AppConfig.isInDebugAdMode()) {
			new Handler().post(() -> {
				UtilMethods.showToast(appHelper.getAppContext(), "Displayed: " + getNameForAdVendor(adVendor) + ": " + adType);
				isShowingAd = true;
			});
		}
		return true;
	}

	/**
	 * Remote config comes first, then the resource value from the helper; any type other than
	 * REWARDED uses the interstitial id.
	 */
	public String getAdMobAdUnitId(AdType adType) {
		String admobId;
		if (adType == AdType.REWARDED) {
			admobId = AppConfig.getString("admob_rewarded_id", null);
			if (admobId == null) {
				admobId = appHelper.getResource_admob_rewarded_ad_unit_id();
			}
		} else {
			// default to interstitial
			admobId = AppConfig.getString("admob_interstitial_id", null);
			if (admobId == null) {
				// not configured, use the resource value
				admobId = appHelper.getResource_admob_interstitial_ad_unit_id();
			}
		}
		return admobId;
	}

	public AdVentor_t getAdVendorFromName(String name) {
		return vendorNameToAdVendorMap.get(name);
	}

	/**
	 * The type argument is not used; only the interstitial id is returned.
	 */
	public String getAdinCubeAdUnitId(AdType type) {
		// default to interstitial
		String id = AppConfig.getString("adincube_interstitial_id", null);
		if (id == null) {
			// not configured, use the resource value
			id = appHelper.getResource_adincube_interstitial_ad_unit_id();
		}
		return id;
	}

	public String getAppodealAppKey() {
		String appKey = AppConfig.getString("appodeal_app_key", null);
		if (appKey == null) {
			appKey = appHelper.getResource_appodeal_asset_key();
		}
		return appKey;
	}

	public String getFacebookAdUnitId(AdType adType) {
		String fbId;
		if (adType == AdType.INTERSTITIAL) {
			fbId = AppConfig.getString("facebook_interstitial_id", null);
			if (fbId == null) {
				fbId = appHelper.getResource_fb_interstitial_ad_unit_id();
			}
		} else {
			fbId = null;
		}
		return fbId;
	}

	/**
	 * Both branches read the same config key and differ only in the resource value used when it is
	 * absent.
	 */
	public String getHyprMXAdUnitId(AdType adType) {
		String hyprmxId;
		if (adType == AdType.REWARDED) {
			hyprmxId = AppConfig.getString("hyprmx_app_id", null);
			if (hyprmxId == null) {
				hyprmxId = appHelper.getResource_hyprmx_rewarded_ad_unit_id();
			}
		} else {
			// default to interstitial
			hyprmxId = AppConfig.getString("hyprmx_app_id", null);
			if (hyprmxId == null) {
				// not configured, use the resource value
				hyprmxId = appHelper.getResource_hyprmx_interstitial_ad_unit_id();
			}
		}
		return hyprmxId;
	}

	public String getIronsourceAppKey() {
		String id = AppConfig.getString("ironsrc_app_key", null);
		if (id == null) {id = appHelper.getResource_ironsource_app_key();}

		return id;
	}

	public String getMoPubAdUnitId(AdType adType) {
		String mopubId = null;
		if (adType == AdType.REWARDED) { // rewarded video
			mopubId = AppConfig.getString("mopub_rewarded_id", null);
			if (mopubId == null) {
				// not configured, use the resource value
				mopubId = appHelper.getResource_mopub_rewarded_ad_unit_id();
			}
		} else { // default to interstitial
			mopubId = AppConfig.getString("mopub_interstitial_id", null);
			if (mopubId == null) {
				// not configured, use the resource value
				mopubId = appHelper.getResource_mopub_interstitial_ad_unit_id();
			}
		}
		return mopubId;
	}

	/**
	 * Returns null for VENDOR_ANY and for null, since neither has an entry.
	 */
	public String getNameForAdVendor(AdVentor_t vendor) {
		return adVendorToNameMap.get(vendor);
	}

	public String getOguryAssetKey() {
		String oguryAssetKey = AppConfig.getString("ogury_asset_key", null);
		if (oguryAssetKey == null) {
			oguryAssetKey = appHelper.getResource_ogury_asset_key();
		}
		return oguryAssetKey;
	}

	public String getTapdaqApplicationId() {
		String tapdaqId = AppConfig.getString("tapdaq_application_id", null);
		if (tapdaqId == null) {
			tapdaqId = appHelper.getResource_tapdaq_application_id();
		}
		return tapdaqId;
	}

	public String getTapdaqClientKey() {
		String tapdaqClientKey = AppConfig.getString("tapdaq_client_key", null);
		if (tapdaqClientKey == null) {
			tapdaqClientKey = appHelper.getResource_tapdaq_client_key();
		}
		return tapdaqClientKey;
	}

	public String getTapdaqInterstitialAdUnitId(boolean video) {
		String tapdaqId = null;
		if (!video) { // interstitial
			tapdaqId = AppConfig.getString("tapdaq_interstitial_static_id", null);
			if (tapdaqId == null) {
				tapdaqId = appHelper.getResource_tapdaq_interstitial_static_ad_unit_id();
			}
		} else {
			tapdaqId = AppConfig.getString("tapdaq_interstitial_video_id", null);
			if (tapdaqId == null) {
				tapdaqId = appHelper.getResource_tapdaq_interstitial_video_ad_unit_id();
			}
		}

		return tapdaqId;
	}

	public String getTapdaqRewardedAdUnitId() {
		String tapdaqRewardedId = AppConfig.getString("tapdaq_rewarded_id", null);
		if (tapdaqRewardedId == null) {
			tapdaqRewardedId = appHelper.getResource_tapdaq_rewarded_ad_unit_id();
		}
		return tapdaqRewardedId;
	}

	/**
	 * An empty vendor list yields false.
	 */
	public boolean isAdReady(AdType adType) {
		AdVentor_t[] vendors = getCurrentAdVendorsForAdType(adType);
		if (vendors.length > 0) {
			for (AdVentor_t vendor : vendors) {
				if (isAdReady(vendor, adType)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Lists are compared by their toString form, e.g. "[VENDOR_ADMOB, VENDOR_IRONSRC]"; a change
	 * re-runs initAdNetworks so newly listed SDKs get started. initAdVendorsList is non-null
	 * because the constructor ran initAdNetworks.
	 */
	public void loadAd(AdType adType) {
		AdVentor_t[] adVendors = getCurrentAdVendorsForAdType(adType);
		ArrayList<AdVentor_t> vendors = new ArrayList<>();
		Collections.addAll(vendors, adVendors);
		if (adType == AdType.INTERSTITIAL) {
			if (!vendors.toString().equalsIgnoreCase(initAdVendorsList.toString())) {
				initAdNetworks();
			}
		}
		for (AdVentor_t vendor : adVendors) {
			loadVendorAd(vendor, adType);
		}
	}

	private RewardedAd mAdmobRewardedVideoAd = null;

	private InterstitialAd mAdmobInterstitialAd = null;

	private String admobRewardedAdUnitId = null;

	/**
	 * True from the start of an AdMob interstitial request until its load callback runs.
	 */
	private boolean isAdmobAdLoading = false;
	private boolean isFBAdLoading = false;
	private boolean isMopubLoading = false;
	private boolean isHyprMxLoading = false;
	private boolean isHyprMxInit = false;

	/**
	 * Non-null only while loadAndDisplayAd is waiting for a vendor to become ready.
	 */
	private Handler loadAndDisplayAdHandler = null;

	/**
	 * The reference is cleared on show, dismiss and show failure, so isAdReady reports not-ready
	 * and loadVendorAd will request a fresh ad.
	 */
	private void setAdmobInterstitialCallbacks() {
		mAdmobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
			@Override
			public void onAdDismissedFullScreenContent() {
				// Called when fullscreen content is dismissed.
				// Make sure to set your reference to null so you don't
				// show it a second time.
				super.onAdDismissedFullScreenContent();
				lastAdType = AdType.INTERSTITIAL;
				ActAnalytics.reportEvent("Ad_InterstitialCompleted_ADMOB", "Ads", "Ads");
				if (onInterstitialAdClosedCallback != null) {
					new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
				}
				mAdmobInterstitialAd = null;
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				// Called when fullscreen content failed to show.
				// Make sure to set your reference to null so you don't
				// show it a second time.
				super.onAdFailedToShowFullScreenContent(adError);
				ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_ADMOB", "Ads", "Ads");
				mAdmobInterstitialAd = null;
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Called when fullscreen content is shown.
				super.onAdShowedFullScreenContent();
				if (onInterstitialAdOpenedCallback != null) {
					new Handler().postDelayed(onInterstitialAdOpenedCallback, 100);
				}
				mAdmobInterstitialAd = null;
			}
		});
	}

	/**
	 * Lets other classes in the package overwrite the value the ad listeners record on close.
	 */
	static void setLastAdType(AdType adType) {
		lastAdType = adType;
	}

}
