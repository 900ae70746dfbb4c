// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
