/*
 * Declares the callbacks a video player sends when playback prepares, fails, resizes, completes,
 * pauses or resets.
 */
package ai.bellalin.rendering

/**
 * Video playback events; sizes are given as width, then height.
 */
interface VideoPlayerListener {
    fun onVideoPrepared(width: Int, height: Int)
    fun onVideoError(errorCode: Int, message: String)
    fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int)
    fun onVideoCompleted()
    fun onVideoPaused()
    fun onPlaybackReset()
}
