// Stand-in for the Unity Ads SDK's BannerView (com.unity3d.services.banners), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;

/** A banner view: load() answers through the listener, and a click on the loaded view is reported. */
public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerClick(BannerView bannerView);

        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);

        void onBannerLoaded(BannerView bannerView);
    }

    private final String placementId;
    private IListener listener;
    private boolean loaded;

    /**
     * Size is ignored here; Unity Ads' BannerView loads a banner of that size.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = !UnityAds.isInitialized() ? "Unity Ads is not initialized"
                    : (placementId == null || placementId.trim().isEmpty()) ? "Placement id is blank" : null;
            loaded = error == null;
            if (listener == null) return;
            if (error == null) {
                listener.onBannerLoaded(this);
            } else {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo(error));
            }
        });
    }

    /**
     * Any click on the frame counts once loaded; Unity Ads reports clicks on the banner's content.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (loaded) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onBannerClick(this);
            });
        }
        return true;
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
