/*
 * Loads a banner ad by rendering the supplied markup into an AdContainerView and passing that
 * view's events on to the adapter listener. load checks the configuration first. On a bad config
 * it reports the problem to the listener and stops. On a good one it stores the listener and a
 * weak reference to the context, then renderAd builds the view, attaches a forwarding
 * AdEventAdapter and starts rendering. getBannerView exposes the view afterwards, and invalidate
 * clears everything, so getBannerView returns null until load runs again.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdContainerView
import ai.bellalin.rendering.AdEventAdapter
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import android.app.Activity
import android.content.Context
import android.view.View
import java.lang.ref.WeakReference

class BellalinBannerAdapter : BellalinBaseBannerAdapter() {
    private val tag = BellalinBannerAdapter::class.java.simpleName

    /**
     * Always false; impressions reach the listener through the view's onAdImpressed callback
     * below.
     */
    override fun shouldHandleImpressionByBellalin(): Boolean {
        return false
    }

    /**
     * Weak, so the adapter does not keep the context alive, and renderAd must check that the
     * reference still resolves.
     */
    private var contextRef : WeakReference<Context>? = null

    private var bannerView: AdContainerView? = null
    /**
     * Held for the adapter's lifetime and dropped in invalidate together with the view.
     */
    private var adListener: AdEventAdapter<AdContainerView>? = null

    override fun getBannerView(): View? {
        return bannerView
    }

    override fun invalidate() {
        super.invalidate()
        contextRef = null
        // The ?. call skips destroy when load never created a view.
        bannerView?.destroy()
        bannerView = null
        adListener = null
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        if (!validateConfig(adapterConfig,listener)) {
            return
        }
        // Stored only after validation passes, so a rejected config leaves any earlier listener
        // and context in place.
        this.adapterListener = listener
        contextRef = WeakReference(adapterConfig.mContext)
        renderAd(adapterConfig)
    }

    private fun renderAd(adapterConfig: AdapterAdConfiguration) {
        // Null here means the context was collected after load stored it; that case is reported as
        // an invalid Context key.
        val context = contextRef?.get()
        if (context == null) {
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, tag, BellalinAdapterUtils.INVALID_ACTIVITY_CONTEXT)
            adapterListener?.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig(BellalinAdapterUtils.CONTEXT, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return
        }
        bannerView = AdContainerView(context)
        adListener = object : AdEventAdapter<AdContainerView>() {
            override fun onAdClicked(ad: AdContainerView?, params: Map<Any?, Any?>) {
                adapterListener?.onAdClicked()
            }

            override fun onAdCollapsed(ad: AdContainerView?) {
                adapterListener?.onAdCollapsed()
            }

            override fun onAdExpanded(ad: AdContainerView?) {
                adapterListener?.onAdExpanded()
            }

            override fun onAdImpressed(ad: AdContainerView?) {
                adapterListener?.onAdImpression()
            }

            override fun onAdLoadFailed(ad: AdContainerView?, status: String) {
                // Unlike the other callbacks, the load result callbacks use !! and throw if
                // adapterListener is null.
                adapterListener!!.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
            }

            override fun onAdLoadSucceeded(ad: AdContainerView?) {
                adapterListener!!.onLoadSuccess()
            }

            override fun onUserLeftApplication(ad: AdContainerView?) {
                adapterListener?.onAdUserLeftApplication()
            }
        }
        // The listener is attached before rendering starts so load results raised during renderAd
        // reach it.
        bannerView!!.setListener(adListener)
        // The !! holds because validateConfig already rejected a null markup.
        bannerView!!.renderAd(adapterConfig.mAdMarkupType, adapterConfig.mAdMarkup!!)
    }

    /**
     * Reports only the first failure, in this order: null markup, then a missing or non-positive
     * size, then a context that is not an Activity. For example, a 320x0 size fails on height, and
     * a 320x50 size with an Application context fails the Activity check.
     */
    private fun validateConfig(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) : Boolean {
        var adRequestStatus : AdapterAdRequestStatus?
        if (adapterConfig.mAdMarkup == null) {
            adRequestStatus = AdapterAdRequestStatus.InvalidAdMarkup("Ad mark up is empty")
        }
        else if(adapterConfig.mAdSize == null || adapterConfig.mAdSize!!.width <= 0 || adapterConfig.mAdSize!!.height <= 0) {
            adRequestStatus = AdapterAdRequestStatus.InvalidAdapterConfig(BellalinAdapterUtils.BANNER_SIZE, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY)
        }
        else if (adapterConfig.mContext !is Activity) {
            adRequestStatus = AdapterAdRequestStatus.InvalidAdapterConfig("Activity Context", AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY)
        }
        else {
            adRequestStatus = null
        }
        // Calls the listener only on failure; on success it returns true and lets load continue.
        return if (adRequestStatus != null) {
            listener.onLoadFailed(adRequestStatus!!)
            false
        }
        else {
            true
        }
    }
}
