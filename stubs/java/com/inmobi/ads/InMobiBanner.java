// Stand-in for the InMobi SDK's InMobiBanner (com.inmobi.ads), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

/** A banner view: load(markup) answers through the listener, and a click on the loaded view is reported. */
public class InMobiBanner extends FrameLayout {
    private int bannerWidth;
    private int bannerHeight;
    private boolean autoRefresh = true;
    private BannerAdEventListener listener;
    private boolean loaded;

    /**
     * The placement id and context are ignored in this stub.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    /**
     * The size is stored here but never applied to the view in this stub, and the auto-refresh
     * flag is likewise never acted on.
     */
    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
    }

    public void setEnableAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Succeeds once the SDK is initialised and the markup is not empty. */
    public void load(byte[] markup) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !InMobiSdk.isInitialized() ? "InMobi SDK is not initialized"
                    : (markup == null || markup.length == 0) ? "Ad markup is empty" : null;
            loaded = error == null;
            if (listener == null) return;
            if (error == null) {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (loaded) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onAdClicked(this, new HashMap<>());
            });
        }
        return true;
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
