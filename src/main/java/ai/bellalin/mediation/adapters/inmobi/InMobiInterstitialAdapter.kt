/*
 * Loads a full-screen InMobi interstitial from ad markup in the Bellalin adapter configuration and
 * passes its lifecycle events on to the Bellalin interstitial listener. load checks the placement
 * id and markup, stores the listener, creates the interstitial with an InMobi event listener, and
 * then loads the markup. isReady and show act on that same object afterwards. The event callbacks
 * read the shared adapterListener field through safe calls, so any callback that arrives while the
 * field is null is dropped. invalidate clears both references.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.content.Context

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialAdapter: BellalinBaseInterstitialAdapter() {

    /**
     * Stays null until load creates it, and becomes null again after invalidate.
     */
    private var mInMobiInterstitial: InMobiInterstitial? = null
    private var mInterstitialAdEventListener: InterstitialAdEventListener? = null

    companion object {
        private val TAG: String = InMobiInterstitialAdapter::class.java.simpleName
    }

    override fun invalidate() {
        super.invalidate()
        mInMobiInterstitial = null
        mInterstitialAdEventListener = null
    }

    /**
     * Reads the InMobi object directly, so it must only be called after load has created it.
     */
    override fun isReady(): Boolean {
        return mInMobiInterstitial!!.isReady
    }

    override fun show() {
        // show returns Unit, so the elvis branch runs only when no interstitial exists, and it
        // then reports a display failure instead of showing.
        mInMobiInterstitial?.show() ?: adapterListener?.onAdDisplayFailed()
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) {
        //Get Load Params
        val placementId = InMobiUtils.getPlacementIdOrFail(adapterConfig, listener) ?: return

        val adMarkup = adapterConfig.mAdMarkup ?: return listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())

        // Stored after validation so that the callbacks wired next can reach it.
        adapterListener = listener

        //Create InMobi Interstitial
        createInMobiInterstitial(adapterConfig.mContext, placementId)

        //Load Ad
        when (adMarkup) {
            is String -> {
                // Loads the markup obtained from InMobiUtils as UTF-8 bytes; a null result fails
                // the load as invalid markup.
                InMobiUtils.getAdMarkup(adapterConfig)?.let {
                    mInMobiInterstitial!!.load(it.toByteArray())
                } ?: run {
                    listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())
                }
            }
            else -> listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup())
        }
    }

    private fun createInMobiInterstitial(context: Context, placementId: Long) {
        // The listener is built first because the InMobiInterstitial constructor takes it as an
        // argument.
        mInterstitialAdEventListener = object: InterstitialAdEventListener() {
            override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: MutableMap<Any, Any>?) {
                adapterListener?.onAdClicked()
            }

            override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                adapterListener?.onAdDismissed()
            }

            override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                adapterListener?.onAdDisplayFailed()
            }

            override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                // A single display event produces both a display report and an impression report,
                // in that order.
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }

            override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                adapterListener?.onAdUserLeftApplication()
            }

            override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
                adapterListener?.onLoadFailed(AdapterAdRequestStatus.AdapterError(status.message))
            }

            override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                adapterListener?.onLoadSuccess()
            }
        }
        mInMobiInterstitial = InMobiInterstitial(context,placementId,mInterstitialAdEventListener!!)
        mInMobiInterstitial!!.setListener(mInterstitialAdEventListener!!)
    }
}
