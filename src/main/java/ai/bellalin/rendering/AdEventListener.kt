/*
 * Ad event callbacks that, unlike AdEventAdapter's, pass no ad object; only onAdLoadFailed and
 * onVideoQuartile carry arguments.
 */
package ai.bellalin.rendering

interface AdEventListener {
    fun onVideoQuartile(q: VideoView.QuartileEvent)

    fun onAdLoadFailed(errorReason: String)

    fun onAdLoaded()

    fun onAdRendered()

    fun onAdCompleted()

    fun onAdSkipped()

    fun onAdClicked()

    fun onAdCollapsed()

    fun onAdDismissed()

    fun onAdDisplayFailed()

    fun onAdDisplayed()

    fun onAdExpanded()

    fun onAdImpression()
}
