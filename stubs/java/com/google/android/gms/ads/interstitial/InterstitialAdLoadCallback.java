// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback (com.google.android.gms.ads.interstitial), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
