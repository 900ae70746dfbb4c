/*
 * Playback callbacks: start, completion, and two that each pass an Int.
 */
package ai.bellalin.rendering

interface VideoPlaybackListener {
    fun onVideoStarted()

    fun onVideoError(errorCode: Int)

    fun onVideoProgress(errorCode: Int)

    fun onVideoCompleted()
}
