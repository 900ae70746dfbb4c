/*
 * Connects a Bellalin rewarded request to Vungle's markup-based load and play calls, following the
 * same steps as the interstitial adapter. load takes the placement id and decoded markup from the
 * configuration and validates them. Only then does it store the listener and start a Vungle load,
 * whose callback reports the result. show plays the same placement and markup with a new play
 * callback that forwards display, impression, click, leave, dismissal and reward events. isReady
 * and show rely on the fields that load set.
 */
package ai.bellalin.mediation.adapters.vungle

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * Extends the Bellalin rewarded base, which supplies adapterListener.
 */
class VungleRewardedAdapter : BellalinBaseRewardedAdapter() {
    private var placementId: String? = null
    private var adMarkup: String? = null
    private var loadAdCallback: LoadAdCallback? = null
    private var playAdCallback: PlayAdCallback? = null

    /**
     * Every show gets a fresh callback object. The three-argument onAdEnd is ignored, so only the
     * single-argument onAdEnd reports dismissal.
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

            /**
             * The reward is reported with a null value, so no reward details reach the listener.
             */
            override fun onAdRewarded(placementReferenceId: String?) {
                adapterListener?.onRewardsUnlocked(null)
            }

            override fun onAdStart(placementReferenceId: String?) {
                adapterListener?.onAdDisplayed()
            }

            override fun onAdViewed(placementReferenceId: String?) {
                adapterListener?.onAdImpression()
            }

            /**
             * All play errors collapse into onAdDisplayFailed without the exception.
             */
            override fun onError(placementReferenceId: String?, exception: VungleException?) {
                adapterListener?.onAdDisplayFailed()
            }
        }
    }

    /**
     * Reached only after validateConfigs passed, so the !! on both fields holds. The callback is
     * assigned before loadAd reads it. An uninitialized SDK is reported as an AdapterError without
     * loading.
     */
    private fun createRewarded() {
        setAdLoadCallback()
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId!!, adMarkup!!, AdConfig(), loadAdCallback)
        } else {
            adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError("Vungle SDK not initialized"))
        }
    }

    private fun setAdLoadCallback() {
        loadAdCallback = object : LoadAdCallback {
            override fun onAdLoad(placementReferenceId: String?) {
                adapterListener?.onLoadSuccess()
            }

            // Forwards the exception message, or null when no exception is given.
            override fun onError(id: String?, exception: VungleException?) {
                adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(exception?.message))
            }
        }
    }

    /**
     * Missing placement id wins over missing markup, since it is checked first. Errors go to the
     * argument listener because adapterListener is assigned only after this passes.
     */
    private fun validateConfigs(listener: BellalinRewardedAdapterListener): Boolean {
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
     * Clears the callback fields after the base cleanup.
     */
    override fun invalidate() {
        super.invalidate()
        loadAdCallback = null
        playAdCallback = null
    }

    /**
     * The null or empty check short-circuits before Vungle is asked, so the !! cannot throw.
     */
    override fun isReady(): Boolean {
        if (placementId.isNullOrEmpty() || adMarkup.isNullOrEmpty()) return false
        return Vungle.canPlayAd(placementId!!, adMarkup!!)
    }

    override fun show() {
        playAdCallback = createPlayAdCallback()
        Vungle.playAd(placementId!!, adMarkup!!, null, playAdCallback)
    }

    /**
     * An empty or absent REFERENCE_ID, or undecodable markup, ends in onLoadFailed. Otherwise the
     * listener is stored and createRewarded starts the load.
     */
    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener,
    ) {
        placementId = VungleUtils.getPlacementId(adapterConfig)
        if (adapterConfig.mAdMarkup is String) {
            adMarkup = VungleUtils.getAdMarkup(adapterConfig)
        }

        if (!validateConfigs(listener)) return
        this.adapterListener = listener
        createRewarded()
    }
}
