// Stand-in for the Google Mobile Ads SDK's RewardedAd (com.google.android.gms.ads.rewarded), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class RewardedAd {
    /** The reward given to show()'s callback: a type and an amount. */
    public static class Reward {
        private final String type;
        private final int amount;

        Reward(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        public String getType() {
            return type;
        }

        public int getAmount() {
            return amount;
        }
    }

    /** show()'s reward callback. */
    public interface RewardListener {
        void onReward(Reward reward);
    }

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd() {
    }

    /** Succeeds once MobileAds is initialised, for a context and a non-blank ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        // The request is ignored and nothing is fetched in this stub, so passing the checks always
        // loads an ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !MobileAds.isInitialized() ? "Mobile Ads is not initialized"
                    : context == null ? "No context"
                    : (adUnitId == null || adUnitId.trim().isEmpty()) ? "Ad unit id is blank" : null;
            if (error == null) {
                callback.onAdLoaded(new RewardedAd());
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

    /**
     * Shows the ad once: showed, impression, reward (1 "reward", as no reward is configured
     * anywhere here), dismissed; a second show or no activity fails to show.
     */
    public void show(Activity activity, RewardListener rewardListener) {
        boolean refused = shown || activity == null;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (refused) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError("The ad was already shown or there is no activity"));
                }
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (rewardListener != null) rewardListener.onReward(new Reward("reward", 1));
            // Dismissal follows the reward at once in this stub, whereas the Google Mobile Ads SDK
            // reports it only when the user closes the ad.
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
