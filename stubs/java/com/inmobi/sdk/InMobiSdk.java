// Stand-in for the InMobi SDK's InMobiSdk (com.inmobi.sdk), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public final class InMobiSdk {
    /** Read by the adapter as a presence probe. */
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private static boolean initialized;

    /** Callback of init: receives null on success, or the error. */
    public interface InitListener {
        void onInitComplete(Error error);
    }

    private InMobiSdk() {
    }

    /** Succeeds for a non-blank account id. */
    public static void init(Context context, String accountId, JSONObject consent, InitListener listener) {
        // Consent and context are ignored here; InMobi's init applies the passed GDPR consent.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accountId == null || accountId.trim().isEmpty()) {
                listener.onInitComplete(new Error("Account id is blank"));
                return;
            }
            initialized = true;
            listener.onInitComplete(null);
        });
    }

    /**
     * Not called by the adapters: lets the ad classes (com.inmobi.ads) refuse loads before
     * initialisation.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static String getVersion() {
        // Fixed here; InMobi returns its SDK version.
        return "stub-1.0";
    }

    /** A fresh bid token once initialised; null before. */
    public static String getToken() {
        return initialized ? "inmobi-" + UUID.randomUUID() : null;
    }
}
