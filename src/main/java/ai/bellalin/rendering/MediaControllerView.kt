/*
 * Drives an attached VideoView through an overlay: a FrameLayout holding a ConstraintLayout with a
 * play/pause icon, a horizontal progress bar and a mute icon. show() rebuilds and reveals the
 * controls and starts a main-thread handler loop that refreshes the bar about every 200 ms while
 * visible. hide() stops that loop and sets the view GONE. Clicks, media keys and trackball events
 * route into playback toggling, mute/unmute or show/hide, and user actions are reported to the
 * player's NativeVideoAsset as "pause", "resume", "mute" or "unmute". The muted flag is kept in
 * step with the asset's mShouldMute, and the asset's userTriggeredPause is kept in step with user
 * pauses, so the icons match the state.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AdSettings
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.models.NativeVideoAsset
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class MediaControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Null until setMediaPlayer is called; while it is null, every method that needs the player
     * does nothing.
     */
    private var mediaPlayer: VideoView? = null
    /**
     * Created in initViews during init; hide dereferences it with !!, so init must have run before
     * hide is called.
     */
    private var handler: ControllerHandler? = null
    /**
     * show and hide only do their work when this flag changes, and the progress loop stops once it
     * is false.
     */
    private var visible = false
    private var muteButton: ImageView? = null
    private var playPauseButton: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var layout: ConstraintLayout? = null
    /**
     * Local copy of the mute state: updateMuteIcon reloads it from the asset's mShouldMute, and
     * mute/unmute set both together.
     */
    private var muted = false
    /**
     * Read in initViews and used to make the progress bar 5 density-scaled pixels tall.
     */
    private var density: Float = 0.0f

    /**
     * createLayout must run first, because initViews only creates the child views when layout is
     * non-null.
     */
    init {
        createLayout()
        initViews()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Only the first ACTION_DOWN of a press acts, so key repeats and the ACTION_UP are
        // consumed without toggling again.
        val uniqueDown = event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_SPACE
        ) {
            if (uniqueDown) {
                togglePlayback()
                show()
            }
            // These keys are consumed on every action, so they never reach normal dispatch.
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown) {
                mediaPlayer?.let {
                    if (!it.isPlaying) {
                        // MEDIA_PLAY only acts when the player is not already playing.
                        it.updatePlaybackState()
                        show()
                    }
                }
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        ) {
            if (uniqueDown) {
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        it.pause()
                        show()
                    }
                }
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_CAMERA
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) {
            // Volume, camera and mute keys pass through without showing the controls.
            return super.dispatchKeyEvent(event)
        }
        // Any other key reveals the controls before normal dispatch.
        show()
        return super.dispatchKeyEvent(event)
    }

    fun onSetupComplete() {}

    private fun createLayout() {
        layout = ConstraintLayout(context)
        val lp = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        layout!!.background =
            ContextCompat.getDrawable(context, R.drawable.bg_video_controller)
        addView(layout, lp)
        layout!!.setPadding(0, 0, 0, 0)
    }

    fun clearLayout() {
        layout?.removeAllViews()
    }

    private fun addProgressBar() {
        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            (5 * density).toInt()
        )
        // The bar sits between the play/pause and mute views, aligned vertically with play/pause;
        // these constraints use the ids assigned in initViews.
        lp.leftToRight = playPauseButton!!.id
        lp.rightToLeft = muteButton!!.id
        lp.topToTop = playPauseButton!!.id
        lp.bottomToBottom = playPauseButton!!.id
        lp.setMargins(20, 0, 20, 0)
        // Layer index 0 is tinted white and index 2 red; index 1 keeps its own colour.
        val ld = progressBar!!.progressDrawable as LayerDrawable?
        if (ld != null) {
            ld.getDrawable(0).colorFilter =
                PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            ld.getDrawable(2).colorFilter =
                PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        }
        layout!!.addView(progressBar, lp)
    }

    private fun addPlayPauseButton() {
        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT
        )
        // Anchored to the parent's left and bottom, with its right edge against the progress bar.
        lp.leftToLeft = ConstraintSet.PARENT_ID
        lp.rightToLeft = progressBar!!.id
        lp.bottomToBottom = ConstraintSet.PARENT_ID
        lp.setMargins(20, 0, 20, 0)
        layout!!.addView(playPauseButton, lp)
        playPauseButton!!.setOnClickListener(playPauseClickListener)
        playPauseButton!!.bringToFront()
    }

    private fun addMuteButton() {
        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT
        )

        lp.leftToRight = progressBar!!.id
        lp.rightToRight = ConstraintSet.PARENT_ID
        lp.topToTop = ConstraintSet.PARENT_ID
        lp.bottomToBottom = ConstraintSet.PARENT_ID
        lp.setMargins(20, 0, 20, 0)

        layout!!.addView(muteButton, lp)
        muteButton!!.setOnClickListener(muteClickListener)
    }

    /**
     * Pauses when playing, otherwise calls updatePlaybackState. Unlike the click handler, it
     * changes neither the icon nor userTriggeredPause.
     */
    fun togglePlayback() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                it.updatePlaybackState()
            }
        }
    }

    /**
     * Reapplies the stored muted flag to the player and asset; does nothing when either the player
     * or its asset is missing.
     */
    fun applyMuteState() {
        mediaPlayer?.let {
            val nativeVideoAsset = it.nativeVideoAsset
            if (nativeVideoAsset != null) {
                if (muted) {
                    mute(nativeVideoAsset)
                } else {
                    unmute(nativeVideoAsset)
                }
            }
        }
    }

    /**
     * Chooses the icon from userTriggeredPause alone: a user pause shows play, anything else shows
     * pause.
     */
    fun updatePlayPauseIcon() {
        mediaPlayer?.let {
            val nativeVideoAsset = it.nativeVideoAsset
            if (nativeVideoAsset != null) {
                playPauseButton?.setImageResource(
                    if (nativeVideoAsset.userTriggeredPause) {
                        android.R.drawable.ic_media_play
                    } else android.R.drawable.ic_media_pause
                )
            }
        }
    }

    fun hide() {
        if (visible) {
            // An IllegalArgumentException here is logged and the flag is still cleared, so a later
            // show works again.
            try {
                // Dropping pending messages ends the progress loop at once, rather than at its
                // next visibility check.
                handler!!.removeMessages(ControllerHandler.MSG_SHOW_PROGRESS)
                visibility = GONE
            } catch (ex: IllegalArgumentException) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "MediaController already removed"
                )
            }
            visible = false
        }
    }

    private fun initViews() {
        if (null != layout) {
            density = DeviceInfo.screenDensity
            // Fixed framework ids give the views ids that constraints can point to: button1 is
            // play/pause, button2 the progress bar, button3 mute.
            muteButton = ImageView(context).apply { id = android.R.id.button3 }
            progressBar = ProgressBar(
                context, null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {
                scaleY = 0.8f
                id = android.R.id.button2
            }
            playPauseButton = ImageView(context).apply { id = android.R.id.button1 }
        }
        // Only the progress bar is added here; the buttons are added each time show runs with an
        // asset present.
        addProgressBar()
        handler = ControllerHandler(this)
    }

    fun isVisible() = visible

    private fun applyConstraints() {
        val set = ConstraintSet()
        // Cloning copies the current constraints of the layout's children, so only the horizontal
        // chain is replaced.
        set.clone(layout)
        val chainIds = intArrayOf(
            playPauseButton!!.id,
            muteButton!!.id,
            progressBar!!.id
        )

        val chainWeights = floatArrayOf(1f, 1f, 8f)
        // Chain play/pause, mute and progress bar between the parent's left and right, weighted 1:1:8
        set.createHorizontalChain(
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            chainIds,
            chainWeights,
            ConstraintSet.CHAIN_SPREAD
        )

        set.applyTo(layout)
    }

    /**
     * Progress is a percentage of duration: position 30000 of duration 120000 gives
     * 30000*100/120000 = 25. A zero duration leaves the bar unchanged and avoids dividing by zero.
     */
    private fun updateProgress() {
        val pos: Long
        val duration: Long
        mediaPlayer?.let {
            pos = it.currentPosition
            duration = it.duration
            progressBar?.let { progress ->
                if (duration != 0L)
                    progress.progress = ((pos * 100) / duration).toInt()
            }
            progressBar?.invalidate()
        } ?: return
    }

    fun show() {
        if (!visible) {
            updateProgress()
            visible = true
            mediaPlayer?.nativeVideoAsset?.let { nativeVideoAsset ->
                layout!!.removeView(muteButton)
                addMuteButton()
                updateMuteIcon()
                progressBar!!.visibility = VISIBLE
                layout!!.removeView(playPauseButton)
                addPlayPauseButton()
                // The pause icon appears only when the asset auto-plays and the user has not
                // paused; a null shouldAutoPlay counts as not auto-playing.
                playPauseButton!!.setImageResource(
                    if (nativeVideoAsset.shouldAutoPlay == true && !nativeVideoAsset.userTriggeredPause) {
                        android.R.drawable.ic_media_pause
                    } else android.R.drawable.ic_media_play
                )
                applyConstraints()
            }
            // Set even without an asset, in which case only the layout and progress bar appear.
            visibility = VISIBLE
        }

        // Sent on every call, even when already visible, which restarts the refresh loop if it had
        // stopped.
        handler?.sendEmptyMessage(ControllerHandler.MSG_SHOW_PROGRESS)
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.className = MediaControllerView::class.java.name
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = MediaControllerView::class.java.name
    }

    /**
     * Toggles the controls only once the player is prepared, and returns false so the event is not
     * consumed.
     */
    override fun onTrackballEvent(ev: MotionEvent): Boolean {
        mediaPlayer?.let {
            if (it.isPrepared) {
                toggleVisibility()
            }
        }
        return false
    }

    private fun toggleVisibility() {
        if (visible) {
            hide()
        } else {
            show()
        }
    }

    /**
     * The direction comes from the local muted flag, not from querying the player; tracking is
     * reported only when the asset is non-null.
     */
    private fun onMuteClick() {
        mediaPlayer?.let {
            val trackingEvent: String
            val nativeVideoAsset = it.nativeVideoAsset
            if (muted) {
                unmute(nativeVideoAsset)
                trackingEvent = "unmute"

            } else {
                mute(nativeVideoAsset)
                trackingEvent = "mute"
            }
            nativeVideoAsset?.handleVideoPlayerTracking(trackingEvent, null)
        }
    }

    /**
     * userTriggeredPause is set before pausing, so later calls to updatePlayPauseIcon and show
     * pick the play icon. Resuming calls play rather than updatePlaybackState.
     */
    private fun onPlayPauseClick() {
        var trackingEvent: String
        mediaPlayer?.let {
            val nativeVideoAsset = it.nativeVideoAsset
            if (it.isPlaying) {
                nativeVideoAsset?.let {
                    it.userTriggeredPause = true
                }
                it.pause()
                playPauseButton?.setImageResource(android.R.drawable.ic_media_play)
                trackingEvent = "pause"

            } else {
                nativeVideoAsset?.let {
                    it.userTriggeredPause = false
                }
                it.play()
                playPauseButton?.setImageResource(android.R.drawable.ic_media_pause)
                trackingEvent = "resume"

            }
            nativeVideoAsset?.handleVideoPlayerTracking(trackingEvent, null)
        }
    }

    private fun updateMuteIcon() {
        mediaPlayer?.nativeVideoAsset?.let {
            muted = it.mShouldMute
            muteButton?.setImageResource(
                if (muted) R.drawable.ic_baseline_volume_off_24
                else R.drawable.ic_baseline_volume_up_24
            )
        }
    }

    private val playPauseClickListener = OnClickListener { onPlayPauseClick() }

    private val muteClickListener = OnClickListener { onMuteClick() }

    fun setMediaPlayer(videoView: VideoView) {
        mediaPlayer = videoView
    }

    /**
     * The player is muted first, then the local flag and icon change, then the asset flag. An
     * exception from the asset setter is only logged, and the flag and icon stay changed.
     */
    private fun mute(nativeVideoAsset: NativeVideoAsset?) {
        mediaPlayer?.muteIfReady()
        muted = true
        muteButton?.setImageResource(R.drawable.ic_baseline_volume_off_24)
        try {
            nativeVideoAsset?.mShouldMute = true
        } catch (ex: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "SDK encountered unexpected error in handling the onVideoMuted event; " + ex.message
            )
        }
    }

    /**
     * Mirrors mute in the same order: player first, then the local flag, the icon and the asset
     * flag.
     */
    private fun unmute(nativeVideoAsset: NativeVideoAsset?) {
        mediaPlayer?.unmuteIfReady()
        muted = false
        muteButton?.setImageResource(R.drawable.ic_baseline_volume_up_24)
        try {
            nativeVideoAsset?.mShouldMute = false
        } catch (ex: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "SDK encountered unexpected error in handling the onVideoUnMuted event; " + ex.message
            )
        }
    }

    companion object {
        private val TAG = MediaControllerView::class.java.simpleName
    }

    /**
     * Bound to the main looper so progress updates touch views on the UI thread. It holds the view
     * weakly so that pending messages do not keep the view alive.
     */
    private class ControllerHandler internal constructor(view: MediaControllerView) : Handler(Looper.getMainLooper()) {
        private val controllerView = WeakReference(view)


        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_SHOW_PROGRESS -> {
                    val controller = controllerView.get()
                    // The loop reschedules only while the view is alive and visible, so hide or
                    // garbage collection ends it.
                    if (controller != null && controller.isVisible()) {
                        controller.updateProgress()
                        val message = obtainMessage(MSG_SHOW_PROGRESS)
                        // 5f.toLong() is 5, so the delay is 1000 / 5 = 200, about five refreshes
                        // per second.
                        sendMessageDelayed(message, 1000 / 5f.toLong())
                    }
                }
                else -> super@ControllerHandler.handleMessage(msg)
            }
        }

        companion object {
            const val MSG_SHOW_PROGRESS = 2
        }
    }
}
