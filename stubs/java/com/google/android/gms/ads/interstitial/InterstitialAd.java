// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads.interstitial), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /** Succeeds once MobileAds is initialised, for a context and a non-blank ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // The request is ignored and nothing is fetched in this stub, so passing the checks always
        // loads an ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !MobileAds.isInitialized() ? "Mobile Ads is not initialized"
                    : context == null ? "No context"
                    : (adUnitId == null || adUnitId.trim().isEmpty()) ? "Ad unit id is blank" : null;
            if (error == null) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(error));
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows the ad once: showed, impression, dismissed; a second show or no activity fails to show. */
    public void show(Activity activity) {
        boolean refused = shown || activity == null;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback == null) return;
            if (refused) {
                callback.onAdFailedToShowFullScreenContent(new AdError("The ad was already shown or there is no activity"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            // Dismissal follows at once in this stub, whereas the Google Mobile Ads SDK reports it
            // only when the user closes the ad.
            callback.onAdDismissedFullScreenContent();
        });
    }
}
