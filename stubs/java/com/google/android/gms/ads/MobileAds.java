// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    /** The adapter passes no callback, so initialisation takes effect at once. */
    public static void initialize(Context context) {
        if (context != null) initialized = true;
    }

    /**
     * Not called by the adapters: lets the ad classes (.interstitial, .rewarded, AdLoader) refuse
     * loads before initialisation.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * This stub returns a fixed string, whereas the Google Mobile Ads SDK's getVersion returns a
     * VersionInfo object.
     */
    public static String getVersion() {
        return "stub-1.0";
    }
}
