// Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback (com.google.android.gms.ads.rewarded), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
