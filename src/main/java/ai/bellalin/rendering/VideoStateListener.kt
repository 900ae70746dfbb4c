/*
 * Callbacks through which a video player reports start, pause, resume and completion.
 */
package ai.bellalin.rendering

interface VideoStateListener {
    fun onVideoCompleted()
    fun onVideoPaused()
    fun onVideoResumed()
    fun onVideoStarted()
}
