package ai.bellalin.rendering

/**
 * Empty default handlers for ad events; subclasses override only the events they need. T is the ad
 * type passed with each event.
 */
open class AdEventAdapter<T> {
    open fun onAdLoadSucceeded(ad: T?) {
        // no op
    }

    open fun onAdLoadFailed(ad: T?, status: String) {
        // no op
    }

    open fun onAdDisplayed(ad: T?) {
        // no op
    }

    open fun onAdDisplayFailed(ad: T?) {
        // no op
    }

    open fun onAdClicked(ad: T?, params: Map<Any?, Any?>) {
        // no op
    }

    open fun onAdExpanded(ad: T?) {
        // no op
    }

    open fun onAdCollapsed(ad: T?) {
        // no op
    }

    open fun onAdDismissed(ad: T?) {
        // no op
    }

    open fun onAdImpressed(ad: T?) {
        // no op
    }

    open fun onUserRewarded(rewards: Map<Any, Any>?, ad: T?) {
        // no op
    }

    open fun onUserLeftApplication(ad: T?) {
        // no op
    }

    open fun onVideoQuartileCompleted(ad: T?, q: VideoView.QuartileEvent) {
        // no op
    }
}
