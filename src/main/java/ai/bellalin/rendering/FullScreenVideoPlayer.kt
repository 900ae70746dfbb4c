/*
 * Wraps VideoView so its prepared, completed and error callbacks all reach one PlayerListener,
 * each passing the player itself. release goes through the same completion callback, so the
 * listener's cleanup runs however playback ends.
 */
package ai.bellalin.rendering

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.ViewGroup

/**
 * Full-screen player of an MRAID playVideo clip. mViewContainer is the overlay that holds it, which
 * the listener removes once the clip completes, fails or is released.
 */
internal class FullScreenVideoPlayer(context: Context) : android.widget.VideoView(context) {

    interface PlayerListener {
        fun onPlayerErrorOccurred(mp: FullScreenVideoPlayer)
        fun onPlayerPrepared(mp: FullScreenVideoPlayer)
        fun onPlayerCompleted(mp: FullScreenVideoPlayer)
    }

    /**
     * This class only stores the container; whoever adds the player to it sets it.
     */
    var mViewContainer: ViewGroup? = null
    var mListener: PlayerListener? = null

    /**
     * The listeners are installed once, and each reads mListener only when it fires. mListener may
     * therefore be set after construction, and events are dropped while it is null.
     */
    init {
        setOnPreparedListener { mListener?.onPlayerPrepared(this) }
        setOnCompletionListener { mListener?.onPlayerCompleted(this) }
        // Returning true keeps VideoView from showing its own error dialog.
        setOnErrorListener { _: MediaPlayer, _: Int, _: Int ->
            mListener?.onPlayerErrorOccurred(this)
            true
        }
    }

    fun setPlaybackData(url: String) {
        setVideoURI(Uri.parse(url))
    }

    /**
     * Stops playback and reports completion, so the overlay is taken down.
     */
    fun release() {
        stopPlayback()
        // This fires even when the clip never started or has already completed.
        mListener?.onPlayerCompleted(this)
    }
}
