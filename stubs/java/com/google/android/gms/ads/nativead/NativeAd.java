// Stand-in for the Google Mobile Ads SDK's NativeAd (com.google.android.gms.ads.nativead), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads.nativead;

/** A loaded native ad; the adapter only keeps it. */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
