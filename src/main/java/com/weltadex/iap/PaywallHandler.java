package com.weltadex.iap;

/**
 * Told by the Paywall what the user chose; the activity that shows it implements it.
 */
public interface PaywallHandler {
    /** The purchase button was pressed before billing had the plan. */
    void doPaywallNoPlan();

    /** The purchase button was pressed for the plan of this many days (UtilMethods.getWhichPlan). */
    void doPaywallPurchase(int plan);

    void doToggleFreeTrial(boolean trialOff);
}
