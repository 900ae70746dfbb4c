// Stand-in for the InMobi SDK's InMobiInterstitial (com.inmobi.ads), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

/** A full-screen ad, used by the adapters for both interstitial and rewarded placements. */
public class InMobiInterstitial {
    private InterstitialAdEventListener listener;
    private boolean ready;

    /**
     * The placement id and context are ignored in this stub.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /** Succeeds once the SDK is initialised and the markup is not empty. */
    public void load(byte[] markup) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !InMobiSdk.isInitialized() ? "InMobi SDK is not initialized"
                    : (markup == null || markup.length == 0) ? "Ad markup is empty" : null;
            ready = error == null;
            if (listener == null) return;
            if (error == null) {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows a loaded ad once: displayed, rewards unlocked, dismissed; otherwise display failed. */
    public void show() {
        boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!wasReady) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, new AdMetaInfo());
            // Every shown ad unlocks rewards here with an empty map, interstitial placements
            // included, whereas the InMobi SDK reports rewards only for rewarded placements, along
            // with the reward's details.
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
