// Stand-in for the InMobi SDK's NativeAdEventListener (com.inmobi.ads.listeners), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

import java.util.Map;

public abstract class NativeAdEventListener {
    public void onAdLoadSucceeded(InMobiNative ad, AdMetaInfo info) {
    }

    public void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status) {
    }

    public void onAdClicked(InMobiNative ad) {
    }

    public void onAdClicked(InMobiNative ad, Map<Object, Object> params) {
    }

    public void onAdImpressed(InMobiNative ad) {
    }

    public void onAdFullScreenDisplayed(InMobiNative ad) {
    }

    public void onAdFullScreenDismissed(InMobiNative ad) {
    }
}
