// Stand-in for the AppLovin SDK's AppLovinAdView (com.applovin.adview), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/** A banner view: shows the ad given to renderAd and reports its display and a click on itself. */
public class AppLovinAdView extends FrameLayout {
    private AppLovinAdViewEventListener eventListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd renderedAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        // The sdk and size are ignored in this stub. In the AppLovin SDK, the size sets the
        // banner's dimensions.
        super(context);
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
        eventListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /** Displays the ad, or reports adFailedToDisplay when there is no ad. */
    public void renderAd(AppLovinAd ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad == null) {
                if (eventListener != null) {
                    eventListener.adFailedToDisplay(null, this, AppLovinAdViewDisplayErrorCode.NO_AD);
                }
                return;
            }
            renderedAd = ad;
            // No ad content is drawn in this stub. The ad is only recorded so that display and
            // click callbacks can name it, whereas the AppLovin SDK renders the ad into the view.
            if (isAttachedToWindow()) displayed();
        });
    }

    /** The rendered ad is displayed once this view is on a window. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        displayed();
    }

    private void displayed() {
        AppLovinAd ad = renderedAd;
        if (ad != null && displayListener != null) displayListener.adDisplayed(ad);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        AppLovinAd ad = renderedAd;
        if (ad != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (clickListener != null) clickListener.adClicked(ad);
            });
        }
        return true;
    }

    public void destroy() {
        renderedAd = null;
        eventListener = null;
        clickListener = null;
        displayListener = null;
    }
}
