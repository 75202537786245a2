/*
 * Shows the in-house full-screen ad in one of two modes. Launched alone, its close handler records
 * a reward as an interstitial view. Launched with partOfAdChain, onCreate resets the reward count
 * and passes the intent's ad counts to AdViewManager.startAdChainWithAds. That chain's finish
 * callback optionally connects, reveals the close button and shows a message. Closing a chain
 * screen raises the remaining VPN seconds to the minimum when they are below the configured
 * threshold.
 */
package com.weltadex.common.ads;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

public class DefaultAdActivity extends NoResizeActivity {

    /**
     * The helper's setDefaultAdView returns this button, and onCreate makes it visible only once
     * the chain finishes or fails.
     */
    ImageButton closeButton;
    /**
     * A value of 1 makes the chain's finish callback call connectAfterAdChain.
     */
    int shouldConnect;
    boolean isPartOfAdChain;

    public void closeActivity(View view) {
        // For a standalone ad, errors while recording are ignored, but rewardRecorded is still
        // called.
        if (!isPartOfAdChain) {
            try {
                AdNetworkManager.setLastAdType(AdNetworkManager.AdType.INTERSTITIAL);
                RewardManager rm = RewardManager.getInstance(AdNetworkManager.getAppHelper()
                        .getAppContext());
                rm.recordReward();
            } catch (Exception e) {
            }
            AdNetworkManager.getAppHelper()
                    .rewardRecorded();
        } else {
            try {
                // The threshold is parsed from config with a default of "60", and a parse failure
                // is caught and skips the top-up. For example, 45 seconds left against 60 triggers
                // setMinimumVPNSecondsRemaining.
                if (RewardManager.getInstance(AdNetworkManager.getAppHelper()
                        .getAppContext())
                        .getRewardedSecondsRemaining() < Integer.parseInt(AppConfig.getString("vpn_min_session_seconds", "60"))) {
                    RewardManager.getInstance(AdNetworkManager.getAppHelper()
                            .getAppContext())
                            .setMinimumVPNSecondsRemaining();
                }
            } catch (Exception e) {

            }
        }

        ActAnalytics.reportEvent("InhouseAdScr_Close");
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // An intent without extras (the in-house ad on its own) is not part of a chain.
            isPartOfAdChain = getIntent().getBooleanExtra("partOfAdChain", false);
            // The helper builds the ad view for this activity, taking the chain flag into account.
            closeButton = AdNetworkManager.getAppHelper()
                    .setDefaultAdView(this, isPartOfAdChain);
        } catch (Exception e) {
            // If view set-up fails, the connect message is shown and the chain is never started.
            UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
            return;
        }
        try {
            // getExtras returns null for an intent without extras, so a standalone launch ends in
            // the outer catch.
            final int adsToShow = getIntent().getExtras().getInt("adsToShow", 1);
            final int totalAds = getIntent().getExtras().getInt("totalAds", 1);
            shouldConnect = getIntent().getExtras().getInt("shouldConnect", 0);

            try {
                // The reward count is reset before the chain begins.
                RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext())
                        .resetRewardCount();

                // The callback runs after the last ad's result, or immediately when adsToShow is
                // below 1.
                AdViewManager.getInstance().startAdChainWithAds(adsToShow, totalAds, new Runnable() {
                    @Override
                    public void run() {
                        // When all ads done
                        if (shouldConnect == 1) {
                            AdNetworkManager.getAppHelper().connectAfterAdChain();
                        }

                        closeButton.setVisibility(View.VISIBLE);
                        if (shouldConnect == 1) {
                            UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you are now connected to the worlds most reliable, secure, and safe VPN network!");
                        } else {
                            UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
                        }

                        return;
                    }
                });

                return;

            } catch (Exception e) {
                // A failure here shows the close button with the low-inventory message
                closeButton.setVisibility(View.VISIBLE);
                UtilMethods.showAlert(DefaultAdActivity.this, "Oops, we're running low on Ad-inventory, please try again");
                return;
            }
        } catch (Exception e) {
            try {
                // If closeButton is null, setVisibility throws and the inner catch shows the
                // connect message instead.
                closeButton.setVisibility(View.VISIBLE);
                UtilMethods.showAlert(DefaultAdActivity.this, "Oops, we're running low on Ad-inventory, please try again");
            } catch (Exception ex) {
                UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
