/*
 * Extends the base adapter events with display failure, quartile progress and video playback
 * changes.
 */
package ai.bellalin.sdk.adapters

interface BellalinNativeAdapterListener : BellalinBaseAdapterListener {
    fun onAdDisplayFailed()

    fun onQuartileCompleted(quartile: Byte)

    fun onVideoStarted()

    fun onVideoPaused()

    fun onVideoResumed()

    fun onVideoCompleted()
}
