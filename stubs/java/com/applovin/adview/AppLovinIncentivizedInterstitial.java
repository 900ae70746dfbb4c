// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (com.applovin.adview), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

/** A rewarded ad: preload loads one through the SDK's ad service, show plays it once. */
public class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(null, sdk);
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    public void preload(AppLovinAdLoadListener listener) {
        AppLovinAdLoadListener tracking = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                loadedAd = ad;
                if (listener != null) listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                loadedAd = null;
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        };
        if (zoneId != null) {
            sdk.getAdService().loadNextAdForZoneId(zoneId, tracking);
        } else {
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, tracking);
        }
    }

    /**
     * Plays the loaded ad once: adDisplayed, userRewardVerified, adHidden. None of the given
     * listeners has a failure callback, so a show with nothing loaded or no context reports
     * nothing. The playback listener slot is typed Object because the adapter only passes null;
     * the click listener is never called, as there is no user to click.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener, Object playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd ad = loadedAd;
        if (ad == null || context == null) return;
        loadedAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            // The response map is always empty in this stub, unlike the AppLovin SDK, which fills
            // it with the reward's details.
            if (rewardListener != null) rewardListener.userRewardVerified(ad, new HashMap<>());
            // The ad is hidden at once in this stub, whereas the AppLovin SDK reports adHidden
            // only when the user closes the ad.
            if (displayListener != null) displayListener.adHidden(ad);
        });
    }
}
