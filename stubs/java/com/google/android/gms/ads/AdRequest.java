/* Stand-in for Google AdMob (com.google.android.gms.ads, not served): see MobileAds. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
