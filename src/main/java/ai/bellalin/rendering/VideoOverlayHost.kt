/*
 * Shows a video in a fullscreen black overlay above the activity's content and takes the overlay
 * down when playback completes or fails. playFullScreen creates a FullScreenVideoPlayer, wraps it
 * in a RelativeLayout that swallows touches and adds that to the content view, wires up the back
 * key and a lifecycle listener, then starts playback. The player is kept in a field so
 * releasePlayer can release it later. The completion listener clears renderView.mAdActive and
 * detaches the container recorded in the player's mViewContainer.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

internal class VideoOverlayHost(private val renderView: RenderView) {

    /**
     * Holds the most recently started player; each playFullScreen call replaces it, and
     * releasePlayer clears it.
     */
    private var player: FullScreenVideoPlayer? = null

    fun releasePlayer() {
        // When no player is held this does nothing, so of two calls in a row the second has no
        // effect.
        player?.apply {
            release()
            player = null
        }
    }

    /**
     * Plays a video clip in an overlay
     * @param url The url to the video clip
     * @param activity The hosting activity
     */
    @SuppressLint("ClickableViewAccessibility")
    fun playFullScreen(url: String, activity: Activity) {
        FullScreenVideoPlayer(activity).run {
            // Stored before playback starts, so releasePlayer can reach this player from this
            // point on.
            player = this
            // Set the source of the video
            setPlaybackData(url)

            // Add the video player UI to screen
            val view = activity.findViewById<ViewGroup>(android.R.id.content)
            // Stretch to fill screen
            val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // Center the video
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            // Set the constructed layout params
            this.layoutParams = layoutParams
            // Consume any touch event
            val parent = RelativeLayout(activity).apply {
                // The overlay returns true for every touch, so touches are used up here and do not
                // reach the ad content underneath.
                setOnTouchListener { v, event ->
                    consumeTouch(v, event)

                }
                setBackgroundColor(Color.BLACK)
                addView(this@run)
            }
            // Add the container to the content view
            view?.addView(parent, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // Set the container, so we can remove the view later
            mViewContainer = parent
            // Give first focus to the player
            requestFocus()

            setOnKeyListener { view, keyCode, event ->
                handleBackKey(
                        this,
                        view,
                        keyCode,
                        event
                )
            }

            // Track lifecycle of the player
            mListener = object : FullScreenVideoPlayer.PlayerListener {
                override fun onPlayerErrorOccurred(mp: FullScreenVideoPlayer) {
                    LogConfig.logger.logWithThrowable(TAG, ">>> onPlayerErrorOccurred")
                    // An error is handled exactly like completion, so the overlay is removed in
                    // both cases.
                    this.onPlayerCompleted(mp)
                }

                override fun onPlayerPrepared(mp: FullScreenVideoPlayer) {
                    LogConfig.logger.logWithThrowable(TAG, ">>> onPlayerPrepared")
                }

                override fun onPlayerCompleted(mp: FullScreenVideoPlayer) {
                    LogConfig.logger.logWithThrowable(TAG, ">>> onPlayerCompleted")
                    // Marks the ad inactive before the overlay is removed.
                    renderView.mAdActive = false
                    val c = mp.mViewContainer
                    // Because the container is checked for null and then cleared, a second
                    // completion call removes nothing.
                    if (c != null) {
                        (c.parent as ViewGroup).removeView(c)
                    }
                    mp.mViewContainer = null
                }
            }
            start()
        }
    }

    companion object {

        private val TAG = VideoOverlayHost::class.java.simpleName


        /**
         * Just ignore any touch event
         */
        private fun consumeTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }

        /**
         * Allows back key to close the video overlay
         */
        private fun handleBackKey(
            player: FullScreenVideoPlayer,
            v: View?,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            // Only the back key's down event releases the player and is used up; its up event and
            // all other keys return false and pass on.
            if (KeyEvent.KEYCODE_BACK == keyCode && event.action == KeyEvent.ACTION_DOWN) {
                player.release()
                return true
            }

            return false
        }
    }
}
