package ai.bellalin.rendering

/**
 * Playback events reported to the host; onError carries a reason string.
 */
interface PlaybackStateListener {
    fun onShown()
    fun onError(errorReason: String)
    fun onPlay()
    fun onPause()
    fun onResume()
    fun onClose()
    fun onReady()
}
