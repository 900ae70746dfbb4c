package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinAdData

/**
 * Does not extend AdListener, so callbacks receive no ad instance.
 */
open class BellalinNativeAdListener {

    open fun onAdImpression(data: BellalinAdData? = null) {
    }

    open fun onVideoStarted() {
    }

    open fun onAdClicked(params: HashMap<String, Any>) {
    }

    open fun onVideoCompleted() {
    }

    open fun onVideoPaused() {
    }

    open fun onVideoResumed() {
    }

    open fun onUserLeftApplication() {
    }
}
