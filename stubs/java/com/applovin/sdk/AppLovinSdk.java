// Stand-in for the AppLovin SDK's AppLovinSdk (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    public static final String VERSION = "stub-1.0";

    // Error codes the adapters translate (AppLovinUtils.getErrorMessageFromErrorCodes).
    private static final int ERROR_UNSPECIFIED = -1;
    private static final int ERROR_INVALID_ZONE = -7;

    /** One instance per SDK key, so the initialised state is shared by every caller using that key. */
    private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<>();

    private final String sdkKey;
    private final AdService adService = new AdService();
    private boolean initialized;

    /** Callback of initializeSdk: receives the initialised SDK, or null when initialisation failed. */
    public interface InitializationListener {
        void onInitialized(AppLovinSdk sdk);
    }

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /** Uses the key in the app manifest's "applovin.sdk.key" meta-data. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        String key = null;
        if (context != null) {
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (metaData != null) key = metaData.getString("applovin.sdk.key");
            } catch (PackageManager.NameNotFoundException ignored) {
                // No manifest key: the instance gets a blank key and fails to initialise.
            }
        }
        return INSTANCES.computeIfAbsent(key == null ? "" : key, AppLovinSdk::new);
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        // The settings and context are ignored in this stub, whereas the AppLovin SDK configures
        // the instance from them.
        return INSTANCES.computeIfAbsent(sdkKey == null ? "" : sdkKey, AppLovinSdk::new);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AdService getAdService() {
        return adService;
    }

    /** Succeeds for a non-blank SDK key; a blank key answers with a null argument. */
    public void initializeSdk(InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sdkKey.trim().isEmpty()) {
                listener.onInitialized(null);
            } else {
                initialized = true;
                listener.onInitialized(this);
            }
        });
    }

    /** The object returned by getAdService(). */
    public class AdService {
        public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
            // No request is made in this stub. An initialised SDK with a non-blank zone always
            // gets a fresh ad, while the AppLovin SDK fetches one over the network and can fail
            // for other reasons.
            int error = !initialized ? ERROR_UNSPECIFIED
                    : (zoneId == null || zoneId.trim().isEmpty()) ? ERROR_INVALID_ZONE : 0;
            answer(error, listener);
        }

        public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
            answer(!initialized || size == null ? ERROR_UNSPECIFIED : 0, listener);
        }

        private void answer(int error, AppLovinAdLoadListener listener) {
            if (listener == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error == 0) {
                    listener.adReceived(new AppLovinAd());
                } else {
                    listener.failedToReceiveAd(error);
                }
            });
        }
    }
}
