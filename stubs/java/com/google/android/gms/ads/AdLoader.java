// Stand-in for the Google Mobile Ads SDK's AdLoader (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads a native ad: the native listener gets the ad, then the AdListener hears onAdLoaded. */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener nativeListener, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.nativeListener = nativeListener;
        this.adListener = adListener;
    }

    /** Succeeds once MobileAds is initialised, for a non-blank ad unit id. */
    public void loadAd(AdRequest request) {
        // The request is ignored and nothing is fetched in this stub. A new empty NativeAd is
        // handed over whenever the checks pass.
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !MobileAds.isInitialized() ? "Mobile Ads is not initialized"
                    : (adUnitId == null || adUnitId.trim().isEmpty()) ? "Ad unit id is blank" : null;
            if (error != null) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(error));
                return;
            }
            if (nativeListener != null) nativeListener.onNativeAdLoaded(new NativeAd());
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * The context is ignored in this stub.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, nativeListener, adListener);
        }
    }
}
