// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog (com.applovin.adview), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Shows a loaded interstitial: adDisplayed, then adHidden when it closes. The display listener has
 * no failure callback, so a show without an ad, context or initialised SDK reports nothing. Clicks
 * come from a user, which there is none of here, so the click listener is kept but never called.
 */
public class AppLovinInterstitialAdDialog {
    private final AppLovinSdk sdk;
    private final Context context;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad == null || context == null || sdk == null || !sdk.isInitialized()) return;
        AppLovinAdDisplayListener listener = displayListener;
        // With no display listener, nothing is shown at all in this stub, whereas the AppLovin SDK
        // shows the ad whether or not a listener is set.
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adDisplayed(ad);
            listener.adHidden(ad);
        });
    }
}
