/*
 * Loads one InMobi banner from ad markup in the Bellalin adapter configuration and passes its
 * events on to the Bellalin banner listener. load checks the placement id, size and markup, stores
 * the listener, builds the banner through createInMobiBanner, and only then starts the load. The
 * InMobi event listener built there reads the shared adapterListener field, so that field must be
 * set before loading begins. getBannerView returns the same banner object to the caller, and
 * invalidate destroys it and clears both fields.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

import android.content.Context
import android.view.View

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerAdapter: BellalinBaseBannerAdapter() {

    /**
     * Replaced on every load call; it is null before the first load and again after invalidate.
     */
    private var mInMobiBanner: InMobiBanner? = null
    private var mInMobiBannerListener: BannerAdEventListener? = null

    companion object {
        private val TAG: String = InMobiBannerAdapter::class.java.simpleName
    }

    /**
     * Returning true means Bellalin counts banner impressions itself; none of the InMobi banner
     * callbacks below reports onAdImpression.
     */
    override fun shouldHandleImpressionByBellalin() = true

    override fun getBannerView(): View? {
        return mInMobiBanner
    }

    override fun invalidate() {
        super.invalidate()
        // The banner is destroyed before its reference is dropped, so getBannerView returns null
        // afterwards.
        mInMobiBanner?.destroy()
        mInMobiBanner = null
        mInMobiBannerListener = null
    }

    /**
     * Each failed check returns early, before any banner exists; a missing size is reported as an
     * invalid config key and missing markup as invalid markup.
     */
    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        //Get PlacementID
        val placementId: Long = InMobiUtils.getPlacementIdOrFail(adapterConfig, listener) ?: return

        //Get Size of Banner
        val size = adapterConfig.mAdSize ?: return listener.onLoadFailed(
            AdapterAdRequestStatus.InvalidAdapterConfig(
                "Banner Size",
                AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
            )
        )

        val adMarkup = adapterConfig.mAdMarkup ?: return listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())

        // Set only after every check passes, because the InMobi callbacks wired next read this
        // field.
        adapterListener = listener

        //Create InMobi Banner
        createInMobiBanner(adapterConfig.mContext,  placementId, size)

        //Load Ad
        when (adMarkup) {
            is String -> {
                // The markup loaded is the one fetched through InMobiUtils, not adMarkup itself,
                // and it is encoded as UTF-8 bytes, so "<ad/>" becomes 5 bytes; a null result
                // fails the load as invalid markup.
                InMobiUtils.getAdMarkup(adapterConfig)?.let {
                    mInMobiBanner!!.load(it.toByteArray())
                } ?: run {
                    listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())
                }
            }
            else -> listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())
        }

    }

    /*
    InMobi Banner
     */
    private fun createInMobiBanner(context: Context, placementId: Long, size: AdSize) {
        mInMobiBanner = InMobiBanner(context, placementId)
        // Width and height come straight from the Bellalin AdSize.
        mInMobiBanner!!.setBannerSize(size.width, size.height)
        // Auto refresh is turned off, so a new ad arrives only through another call to load.
        mInMobiBanner!!.setEnableAutoRefresh(false)
        mInMobiBannerListener = object: BannerAdEventListener() {
            // Banner dismiss and display events are reported to Bellalin as collapse and expand.
            override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                adapterListener?.onAdCollapsed()
            }

            override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                adapterListener?.onAdExpanded()
            }

            override fun onUserLeftApplication(inmobiBanner: InMobiBanner) {
                adapterListener?.onAdUserLeftApplication()
            }

            override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>?) {
                adapterListener?.onAdClicked()
            }

            override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
                // The InMobi status message is passed on unchanged inside an adapter error.
                adapterListener?.onLoadFailed(AdapterAdRequestStatus.AdapterError(status.message))
            }

            override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                adapterListener?.onLoadSuccess()
            }
        }
        mInMobiBanner!!.setListener(mInMobiBannerListener!!)
    }
}
