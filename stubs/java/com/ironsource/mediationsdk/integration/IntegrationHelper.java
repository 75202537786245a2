/* Stand-in for IronSource: see com.ironsource.mediationsdk.IronSource. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    /** The stand-in has no adapters to check. */
    public static void validateIntegration(Activity activity) {
    }
}
