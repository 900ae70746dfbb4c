/*
 * Loads a splash ad through InMobi's native API and reports it to Bellalin. load creates an
 * InMobiNative with the shared listener object, whose callbacks forward load results, impressions,
 * clicks and dismissals to adapterListener. getSplashAdView later asks the same native object for
 * its primary view, and the mAdSize saved in load gives the fallback width.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.AdSettings
import ai.bellalin.sdk.adapters.AdViewConfiguration
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter
import ai.bellalin.sdk.adapters.BellalinSplashAdapterListener
import android.view.View
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

/**
 * Bridges an InMobi native ad, shown through its primary view, to the Bellalin splash adapter
 * contract. Splash ads carry no creative, so the ad is always loaded without markup.
 */
class InMobiSplashAdapter : BellalinBaseSplashAdapter() {
    /**
     * Null until load passes the placement check; getSplashAdView returns null while it is.
     */
    private var mInMobiNative: InMobiNative? = null
    private var mAdSize: AdSize? = null

    /**
     * There is one listener per adapter, so every native object this adapter creates reports to
     * the current adapterListener.
     */
    private val mNativeAdEventListener = object : NativeAdEventListener() {
        override fun onAdFullScreenDismissed(ad: InMobiNative) {
            adapterListener?.onAdDismissed()
        }

        override fun onAdImpressed(ad: InMobiNative) {
            adapterListener?.onAdImpression()
        }

        override fun onAdClicked(ad: InMobiNative) {
            adapterListener?.onAdClicked()
        }

        // Both click overloads report one click; the extra map is not passed on.
        override fun onAdClicked(ad: InMobiNative, map: MutableMap<Any, Any>?) {
            adapterListener?.onAdClicked()
        }

        override fun onAdLoadFailed(ad: InMobiNative, status: InMobiAdRequestStatus) {
            // Only InMobi's status message is carried into the Bellalin error.
            adapterListener?.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(status.message)
            )
        }

        override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
            adapterListener?.onLoadSuccess()
        }
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinSplashAdapterListener
    ) {
        // A missing placement id stops the load before any listener or native object is set.
        val placementId = InMobiUtils.getPlacementIdOrFail(adapterConfig, listener) ?: return
        mAdSize = adapterConfig.mAdSize
        // This must be set before the load below, because its callbacks read adapterListener.
        adapterListener = listener
        mInMobiNative = InMobiNative(adapterConfig.mContext, placementId, mNativeAdEventListener)
        mInMobiNative!!.load()
    }

    /**
     * Null before a load. A width left unset (Integer.MIN_VALUE) asks for the splash's requested
     * size, from dp to pixels as a banner sizes its view.
     */
    override fun getSplashAdView(adViewConfiguration: AdViewConfiguration): View? {
        val inMobiNative = mInMobiNative ?: return null
        // A null width or Integer.MIN_VALUE falls back to the saved ad size, so a 320 dp splash
        // asks for dpToPx(320) pixels.
        val width = adViewConfiguration.parentViewWidth?.takeIf { it != Integer.MIN_VALUE }
            ?: AdSettings.dpToPx(mAdSize!!.width)
        return inMobiNative.getPrimaryViewOfWidth(
            adViewConfiguration.context,
            adViewConfiguration.convertView,
            adViewConfiguration.parentView,
            width
        )
    }
}
