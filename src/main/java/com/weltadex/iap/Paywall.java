/*
 * Drives a bottom-sheet purchase screen inside a host activity, which must implement
 * PaywallHandler and, because it is also passed to PurchaseHelper, PurchaseHandler. The
 * constructor binds the sheet's views by resource name and wires the close, buy and free-trial
 * controls. showPaywall or showAnimatedPaywall then fills in the text and artwork, records the
 * plan ID and expands the sheet. Plan pricing arrives asynchronously through setPlanText, which
 * also sets isIAPInitialized, the flag the buy button reads to choose between a purchase request
 * and the no-plan path. User choices go back to the activity only through PaywallHandler calls.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class Paywall implements PurchaseHandler {
    private static final String TAG = "ActPaywall";

    PaywallHandler handler;
    PurchaseHelper iapHelper;
    /**
     * False until a plan-detail response with a non-null first entry arrives; an empty or
     * null-first response sets it back to false, while an error response leaves it as it was.
     */
    boolean isIAPInitialized;

    // Paywall UI
    private BottomSheetBehavior paywallSheetBehavior;
    private LinearLayout paywallSheet;

    private TextView paywallTitle;
    private TextView paywallDescription;
    private TextView paywallPlan;
    private Button paywallButton;

    private CheckBox paywallSwitch;

    private TextView paywallTrialHeader;
    private TextView paywallTrialDescription;

    private ImageView closeButton;

    /**
     * Plan from the last showPaywall or showAnimatedPaywall call; both the buy button and the
     * trial switch read it.
     */
    private String planID;

    private String packageName;

    private Activity mainActivity;

    public Paywall(Activity activity, int paywallResID, String adaptyPublicKey) {
        mainActivity = activity;
        packageName = activity.getPackageName();
        handler = (PaywallHandler) activity;

        // The short code is the string resource product_short_code, looked up by name in the app's
        // package, and goes to PurchaseHelper.
        String shortCode = activity.getString(UtilMethods.getStringId(activity,"product_short_code", packageName));
        iapHelper = new PurchaseHelper(activity, adaptyPublicKey, shortCode);

        paywallSheet = activity.findViewById(paywallResID);
        paywallSheetBehavior = BottomSheetBehavior.from(paywallSheet);

        paywallTitle = activity.findViewById(UtilMethods.getResId(activity, "paywall_title", packageName));
        paywallDescription = activity.findViewById(UtilMethods.getResId(activity, "paywall_description", packageName));
        paywallPlan = activity.findViewById(UtilMethods.getResId(activity, "paywall_plan", packageName));
        paywallButton = activity.findViewById(UtilMethods.getResId(activity, "paywall_btn", packageName));
        // The free-trial views are optional: findViewById returns null for an ID not in the
        // layout, and the rest of the class treats a null switch as no trial offer.
        try {
            paywallSwitch = activity.findViewById(UtilMethods.getResId(activity, "freetrial_switch", packageName));
            paywallTrialHeader = activity.findViewById(UtilMethods.getResId(activity, "freetrial_header", packageName));
            paywallTrialDescription = activity.findViewById(UtilMethods.getResId(activity, "freetrial_text", packageName));
        } catch (Exception e) {

        }
        closeButton = activity.findViewById(UtilMethods.getResId(activity, "close_btn", packageName));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePaywall();
            }
        });

        paywallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without loaded plan details, the activity is sent down its no-plan path instead
                // of a purchase.
                if (isIAPInitialized == false) {
                    handler.doPaywallNoPlan();
                } else {
                    handler.doPaywallPurchase(UtilMethods.getWhichPlan(planID));
                }
                // Closing runs after the handler call, so the doToggleFreeTrial(false) in
                // closePaywall follows every purchase or no-plan request.
                closePaywall();
            }
        });

        if (paywallSwitch != null) {
            paywallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The toggle is reported inverted, so checking the switch passes false; the
                    // plan text is then rebuilt to match the new switch state.
                    handler.doToggleFreeTrial(!checked);
                    setPlanText(planID);
                }
            });
        }
    }

    private String returnText(String stringID) {
        return mainActivity.getString(UtilMethods.getStringId(mainActivity,stringID, packageName));
    }

    /**
     * Requests subscription details for planID and, when they arrive, writes the price line and
     * trial header. With priceText 4.99 and the switch unchecked, the line reads "4.99 / " plus
     * the duration text; with the switch checked, or with no switch, it reads "7 Days Free, then
     * 4.99 / " plus that duration.
     */
    private void setPlanText(final String planID) {
        if (iapHelper != null) { // if iap is supported
            iapHelper.getSKUDetail(planID, new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> list) {
                    String planText = "Go Premium Now!";
                    if (list.size() > 0) {
                        SkuDetails sku = list.get(0);
                        if (sku != null) {
                            if ((paywallSwitch != null) && (paywallSwitch.isChecked() == false)) { // paywallSwitch is null if trial monetisation not supported
                                // no free trial - show price only
                                planText = sku.priceText + " / " + UtilMethods.getPlanDuration(planID);
                                paywallTrialHeader.setText(returnText("paywall_trialtext_header"));
                                paywallTrialDescription.setVisibility(View.VISIBLE);
                            } else {
                                // free trial - show "xx days free, then price"
                                planText = "7 Days Free, then " + sku.priceText + " / " + UtilMethods.getPlanDuration(planID);
                                if (paywallSwitch != null) {
                                    paywallTrialHeader.setText(returnText("paywall_trialtext_header_on"));
                                    paywallTrialDescription.setVisibility(View.GONE);
                                }
                            }
                            isIAPInitialized = true;
                        } else {
                            isIAPInitialized = false;
                        }
                    } else {
                        isIAPInitialized = false;
                    }
                    // Runs in every branch, so an empty response also replaces any earlier plan
                    // text with the default.
                    paywallPlan.setText(planText);
                }

                @Override
                public void onSkuDetailsError(String error) {

                }
            });
        }
    }

    /**
     * The sheet is collapsed rather than hidden, after which isPaywallShowing reports false; every
     * close also tells the activity the free trial is off.
     */
    public void closePaywall() {
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        handler.doToggleFreeTrial(false);
    }

    /**
     * Paywall's own PurchaseHandler callbacks take no action; the PurchaseHelper made here reports
     * to the activity, not to this object.
     */
    @Override
    public void iabInitialized() {

    }

    /**
     * Only the fully expanded state counts; a sheet that is dragging or settling reports false.
     */
    public boolean isPaywallShowing() {
        return (paywallSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void purchaseFail() {

    }

    @Override
    public void purchaseSuccess() {

    }


    // Same as showPaywall but with a Lottie animation instead of a static image
    public void showAnimatedPaywall(String title, String message, String animation, String planID) {
        paywallTitle.setText(title);
        paywallDescription.setText(message);
        ((LottieAnimationView)mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).cancelAnimation();
        ((LottieAnimationView)mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).setAnimation(animation);
        ((LottieAnimationView)mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).playAnimation();

        // Stored before setPlanText so later switch toggles and the buy button use this plan.
        this.planID = planID;
        setPlanText(planID);

        // The sheet opens at once; the price line fills in whenever the detail request answers.
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void showPaywall(String title, String message, int image, String planID) {
        paywallTitle.setText(title);
        paywallDescription.setText(message);
        ((ImageView)mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_img", packageName))).setImageResource(image);

        this.planID = planID;
        setPlanText(planID);

        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    @Override
    public void userCancelledPurchase() {

    }

    @Override
    public void validPurchaseFound() {

    }
}
