// Stand-in for the Vungle SDK's Vungle (com.vungle.warren), written from the calls in mediation/adapters/vungle; not the real SDK.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Vungle {
    /** Read by the adapter as a presence probe; carries nothing. */
    public static final Object a = new Object();

    private static boolean initialized;
    /** Placement id -> the markup last loaded for it. */
    private static final Map<String, String> loadedMarkup = new HashMap<>();

    private Vungle() {
    }

    /** Succeeds for a non-blank app id. */
    public static void init(String appId, Context context, InitCallback callback) {
        // Context is ignored and onAutoCacheAdAvailable never fires here, unlike Vungle, which
        // reports auto-cached placements through it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                callback.onError(new VungleException("App id is blank"));
                return;
            }
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** A fresh bid token once initialised; null before. */
    public static String getAvailableBidTokens(Context context) {
        return initialized ? "vungle-" + UUID.randomUUID() : null;
    }

    /** Succeeds once initialised, for a non-blank placement id and non-empty markup. */
    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !initialized ? "Vungle SDK is not initialized"
                    : (placementId == null || placementId.trim().isEmpty()) ? "Placement id is blank"
                    : (markup == null || markup.isEmpty()) ? "Ad markup is empty" : null;
            if (error == null) loadedMarkup.put(placementId, markup);
            if (callback == null) return;
            if (error == null) {
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(error));
            }
        });
    }

    public static boolean canPlayAd(String placementId, String markup) {
        return markup != null && markup.equals(loadedMarkup.get(placementId));
    }

    /** Plays a loaded ad once: start, viewed, rewarded, end; an ad not loaded reports onError. */
    public static void playAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        // The whole sequence fires at once, with onAdRewarded for every placement; Vungle rewards
        // only rewarded placements and ends the ad when it closes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!canPlayAd(placementId, markup)) {
                if (callback != null) callback.onError(placementId, new VungleException("No ad loaded for this placement"));
                return;
            }
            loadedMarkup.remove(placementId);
            if (callback == null) return;
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }
}
