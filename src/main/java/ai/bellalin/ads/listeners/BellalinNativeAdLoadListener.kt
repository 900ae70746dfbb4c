/*
 * Receives the outcome of a native ad load; each callback does nothing unless overridden.
 */
package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.NativeAd

/**
 * Load results of BellalinNative. Empty default bodies let subclasses override only the events
 * they need.
 */
open class BellalinNativeAdLoadListener {

    /**
     * A native ad has loaded; hand it to a BellalinNativeAdContainer to show it.
     */
    open fun onAdLoadSucceeded(ad: NativeAd) {
    }

    /**
     * Called instead of onAdLoadSucceeded, with a status giving the reason the load failed.
     */
    open fun onAdLoadFailed(status: BellalinAdRequestStatus) {
    }
}
