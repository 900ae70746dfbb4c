// Stand-in for the InMobi SDK's InMobiNative (com.inmobi.ads), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiNative {
    private final NativeAdEventListener listener;

    /**
     * The context and placement id are ignored here; InMobi's SDK requests the native ad for that
     * placement.
     */
    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.listener = listener;
    }

    /** Loads without markup; succeeds once the SDK is initialised. */
    public void load() {
        answer(InMobiSdk.isInitialized() ? null : "InMobi SDK is not initialized");
    }

    /** Loads from markup; succeeds once the SDK is initialised and the markup is not empty. */
    public void load(byte[] markup) {
        answer(!InMobiSdk.isInitialized() ? "InMobi SDK is not initialized"
                : (markup == null || markup.length == 0) ? "Ad markup is empty" : null);
    }

    private void answer(String error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (error == null) {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
            }
        });
    }

    /**
     * A plain view of the loaded ad, the given width wide. It reports its impression once it is
     * attached to a window, and a click on itself.
     */
    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        // A blank view with no ad content, unlike InMobi's, which returns the ad's rendered
        // primary view.
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                listener.onAdImpressed(InMobiNative.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(v -> listener.onAdClicked(InMobiNative.this));
        return view;
    }
}
