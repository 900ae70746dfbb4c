// Stand-in for the Unity Ads SDK's UnityAds (com.unity3d.ads), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    /**
     * Only the values this stub reports; Unity Ads' enums have more, such as SKIPPED.
     */
    public enum UnityAdsInitializationError { BLANK_GAME_ID }

    public enum UnityAdsLoadError { NOT_INITIALIZED, BLANK_PLACEMENT_ID }

    public enum UnityAdsShowError { NOT_LOADED }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {
    }

    public static String getVersion() {
        return "stub-1.0";
    }

    /**
     * Not called by the adapters: lets BannerView (com.unity3d.services.banners) refuse loads
     * before initialisation.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Context and testMode are ignored here; Unity Ads serves test ads when testMode is true.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gameId == null || gameId.trim().isEmpty()) {
                if (listener != null) {
                    listener.onInitializationFailed(UnityAdsInitializationError.BLANK_GAME_ID, "Game id is blank");
                }
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED,
                            "Unity Ads is not initialized");
                }
            } else if (placementId == null || placementId.trim().isEmpty()) {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.BLANK_PLACEMENT_ID,
                            "Placement id is blank");
                }
            } else {
                loadedPlacements.add(placementId);
                if (listener != null) listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /** Plays a loaded placement once: start, then complete; a placement not loaded fails to show. */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        // Start and complete fire together with nothing shown; Unity Ads completes when the
        // full-screen ad closes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null || !loadedPlacements.remove(placementId)) {
                if (listener != null) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_LOADED,
                            "No ad loaded for this placement");
                }
                return;
            }
            if (listener != null) {
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
