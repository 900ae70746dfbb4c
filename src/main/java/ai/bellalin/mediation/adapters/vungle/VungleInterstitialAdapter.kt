/*
 * Connects a Bellalin interstitial request to Vungle's markup-based load and play calls. load
 * reads the placement id and the decoded ad markup from the configuration and validates both. It
 * then stores the listener and asks Vungle to load, and the load callback reports success or
 * failure to that listener. show later plays the same placement and markup with a fresh play
 * callback that turns Vungle's display events into listener calls. load, isReady and show all
 * share placementId and adMarkup, so isReady and show depend on a load having set them first.
 */
package ai.bellalin.mediation.adapters.vungle

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Connects Bellalin interstitial requests to Vungle's markup-based loadAd and playAd. The listener is
 * stored only after the config passes validation.
 */
class VungleInterstitialAdapter : BellalinBaseInterstitialAdapter() {
    /**
     * Set by load from the line-item config; null until then, or when the REFERENCE_ID key is
     * absent.
     */
    private var placementId: String? = null
    /**
     * Holds the decoded markup text, not the raw Base64. load assigns it only when mAdMarkup is a
     * String, and the decode gives null on failure.
     */
    private var adMarkup: String? = null
    /**
     * Kept in a field so the adapter holds the callback until invalidate clears it.
     */
    private var loadAdCallback: LoadAdCallback? = null
    private var playAdCallback: PlayAdCallback? = null

    /**
     * Called only from load after validation, so the !! on placementId and adMarkup cannot throw
     * here. The load callback is built first so it is non-null when handed to Vungle. If Vungle is
     * not initialized, the listener gets an AdapterError and no load is attempted.
     */
    private fun createInterstitial() {
        setLoadAdCallback()
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId!!, adMarkup!!, AdConfig(), loadAdCallback)
        } else {
            adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError("Vungle SDK not initialized"))
        }
    }

    /**
     * Each call returns a new callback. The three-argument onAdEnd and onAdRewarded are ignored
     * for interstitials, so dismissal is signalled only by the single-argument onAdEnd.
     */
    private fun createPlayAdCallback(): PlayAdCallback {
        return object : PlayAdCallback {
            override fun creativeId(creativeId: String?) {
            }

            override fun onAdClick(placementReferenceId: String?) {
                adapterListener?.onAdClicked()
            }

            override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
            }

            override fun onAdEnd(placementReferenceId: String?) {
                adapterListener?.onAdDismissed()
            }

            override fun onAdLeftApplication(placementReferenceId: String?) {
                adapterListener?.onAdUserLeftApplication()
            }

            override fun onAdRewarded(placementReferenceId: String?) {
            }

            override fun onAdStart(placementReferenceId: String?) {
                adapterListener?.onAdDisplayed()
            }

            override fun onAdViewed(placementReferenceId: String?) {
                adapterListener?.onAdImpression()
            }

            /**
             * Any playback error maps to onAdDisplayFailed, and the exception itself is not
             * forwarded.
             */
            override fun onError(placementReferenceId: String?, exception: VungleException?) {
                adapterListener?.onAdDisplayFailed()
            }
        }
    }

    private fun setLoadAdCallback() {
        loadAdCallback = object : LoadAdCallback {
            override fun onAdLoad(placementReferenceId: String?) {
                adapterListener?.onLoadSuccess()
            }

            // The exception message becomes the error text; it is null when Vungle passes no
            // exception.
            override fun onError(id: String?, exception: VungleException?) {
                adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(exception?.message))
            }
        }
    }

    /**
     * Checks the placement id before the markup, so when both are missing only the placement-id
     * failure is reported. It reports through the passed listener because adapterListener is not
     * set yet.
     */
    private fun validateConfigs(listener: BellalinInterstitialAdapterListener): Boolean {
        if (placementId.isNullOrEmpty()) {
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(VungleUtils.PLACEMENT_ID, BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }
        if (adMarkup.isNullOrEmpty()) {
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
            return false
        }
        return true
    }

    /**
     * Runs the base invalidate first, then drops both callback references.
     */
    override fun invalidate() {
        super.invalidate()
        loadAdCallback = null
        playAdCallback = null
    }

    /**
     * Returns false without calling Vungle when either value is null or empty, which also keeps
     * the !! below from throwing.
     */
    override fun isReady(): Boolean {
        if (placementId.isNullOrEmpty() || adMarkup.isNullOrEmpty()) return false
        return Vungle.canPlayAd(placementId!!, adMarkup!!)
    }

    /**
     * Replaces any earlier play callback before playing. It passes null as the AdConfig, whereas
     * the load used a new AdConfig.
     */
    override fun show() {
        playAdCallback = createPlayAdCallback()
        Vungle.playAd(placementId!!, adMarkup!!, null, playAdCallback)
    }

    /**
     * For example, a REFERENCE_ID of "p1" with a valid Base64 markup gives placementId "p1" and
     * the decoded text, passes validation and starts a Vungle load. An empty REFERENCE_ID fails
     * with InvalidAdapterConfig instead.
     */
    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinInterstitialAdapterListener,
    ) {
        placementId = VungleUtils.getPlacementId(adapterConfig)
        if (adapterConfig.mAdMarkup is String) {
            adMarkup = VungleUtils.getAdMarkup(adapterConfig)
        }

        // Returns before the listener is stored, so a failed validation leaves adapterListener as
        // it was.
        if (!validateConfigs(listener)) return
        this.adapterListener = listener
        createInterstitial()
    }
}
