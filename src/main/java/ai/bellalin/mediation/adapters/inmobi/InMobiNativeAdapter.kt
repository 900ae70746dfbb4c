/*
 * Loads an InMobi native ad on behalf of Bellalin mediation and forwards its lifecycle events.
 * load first checks the placement id, then stores the listener and builds an InMobiNative wired to
 * an event listener that turns each InMobi callback into the matching adapterListener call. It
 * then loads either with a plain request, when no markup is given, or with decoded markup bytes,
 * when the markup is a String. render and recycle leave the container untouched.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener
import android.app.Activity
import android.content.Context
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

/**
 * Bridges an InMobi native ad to the Bellalin native adapter contract. InMobi events reach Bellalin only
 * through adapterListener, so they are dropped while it is null.
 */
class InMobiNativeAdapter : BellalinBaseNativeAdapter() {
    companion object {
        private val TAG = InMobiNativeAdapter::class.java.simpleName
    }

    private var mContext: Activity? = null
    /**
     * Recreated on every load, so a second load replaces the earlier InMobiNative and its
     * listener.
     */
    private var mInMobiNative: InMobiNative? = null
    private var mNativeAdEventListener: NativeAdEventListener? = null

    /**
     * The event listener is built first because the InMobiNative constructor takes it, and this
     * must run before load dereferences mInMobiNative with !!.
     */
    private fun createInMobiNative(context: Context, placementId: Long) {
        mNativeAdEventListener = object : NativeAdEventListener() {
            override fun onAdFullScreenDismissed(ad: InMobiNative) {
                adapterListener?.onAdDismissed()
            }

            override fun onAdFullScreenDisplayed(ad: InMobiNative) {
                adapterListener?.onAdDisplayed()
            }

            override fun onAdImpressed(ad: InMobiNative) {
                adapterListener?.onAdImpression()
            }

            override fun onAdClicked(ad: InMobiNative) {
                adapterListener?.onAdClicked()
            }

            override fun onAdLoadFailed(
                ad: InMobiNative,
                status: InMobiAdRequestStatus
            ) {
                // InMobi's status message is carried into a generic AdapterError, so the Bellalin
                // side sees the text but not InMobi's status code.
                adapterListener?.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(
                        status.message
                    )
                )
            }

            override fun onAdLoadSucceeded(
                ad: InMobiNative,
                info: AdMetaInfo
            ) {
                // AdMetaInfo is not used; success is reported with no details.
                adapterListener?.onLoadSuccess()
            }

            // Both click overloads report the same onAdClicked, so a click reaches Bellalin whichever
            // overload InMobi calls.
            override fun onAdClicked(
                ad: InMobiNative,
                map: MutableMap<Any, Any>?
            ) {
                adapterListener?.onAdClicked()
            }
        }
        mInMobiNative = InMobiNative(
            context,
            placementId,
            mNativeAdEventListener!!
        )
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinNativeAdapterListener
    ) {
        // A null here means getPlacementIdOrFail has already called onLoadFailed, so returning
        // avoids a second failure report.
        val placementId = InMobiUtils.getPlacementIdOrFail(adapterConfig, listener) ?: return
        // Null unless the configured context is an Activity.
        mContext = adapterConfig.mContext as? Activity
        // This must be set before the load below, because its callbacks read adapterListener.
        adapterListener = listener
        // Uses the raw configured context, not mContext, so the ad is still built when the context
        // is not an Activity.
        createInMobiNative(adapterConfig.mContext, placementId)
        // A markup of any other type fails with InvalidAdMarkup, after the InMobiNative has been
        // created but without loading it.
        when (adapterConfig.mAdMarkup) {
            null -> mInMobiNative!!.load()
            is String -> {
                // A String that getAdMarkup cannot Base64-decode gives null, and the elvis return
                // reports InvalidAdMarkup and ends load.
                val adMarkup = InMobiUtils.getAdMarkup(adapterConfig)
                    ?: return listener.onLoadFailed(
                        BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup()
                    )
                // The decoded text is re-encoded as UTF-8 bytes because this InMobi load overload
                // takes a byte array.
                mInMobiNative!!.load(adMarkup.toByteArray(Charsets.UTF_8))
            }
            else -> listener.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup()
            )
        }
    }

    override fun render(nativeAdContainer: BellalinNativeAdContainer) {
        // No-op
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        // No-op
    }
}
