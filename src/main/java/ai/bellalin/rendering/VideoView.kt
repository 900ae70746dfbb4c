/*
 * Plays one NativeVideoAsset through a VideoPlayer drawn on this TextureView, and keeps the
 * asset's seek position, volume and event flags up to date so playback can resume after the
 * surface is lost. loadVideo creates the player and sets its data source and cache on a background
 * coroutine. bindVideoAsset installs the texture listener and a ProgressHandler. When the surface
 * arrives, prepareMediaPlayer restores position and volume and calls updatePlaybackState, which
 * may call play(). The player reports back through the VideoPlayerListener callbacks, and
 * ProgressHandler polls once a second on the main looper to fire Q1–Q3 and the progress tracker;
 * Q4 fires from handleCompletion.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.models.NativeBaseAsset
import ai.bellalin.rendering.models.NativeVideoAsset
import android.annotation.TargetApi
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The constructor asserts the context with !!, so a null context throws before the TextureView is
 * built.
 */
class VideoView(context: Context?) : TextureView(context!!), VideoPlayerListener {
    /**
     * Wraps the SurfaceTexture given to onSurfaceTextureAvailable; onSurfaceTextureDestroyed
     * releases it and sets it to null.
     */
    private var surface: Surface? = null
    /**
     * Set only by loadVideo; while null, prepareMediaPlayer and initMediaPlayer do nothing.
     */
    private var videoUrl: String? = null

    /**
     * Null until loadVideo or prepareMediaPlayer creates it, and set back to null by
     * releaseMediaPlayer, so every use checks it first.
     */
    internal var mMediaPlayer: VideoPlayer? = null
    /**
     * Zero means the size is not known yet, and onMeasure then keeps the default size.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    private var mMediaErrorListener: MediaErrorListener? = null
    private var progressHandler: ProgressHandler? = null
    /**
     * The setter ignores null, so once a controller is set it cannot be cleared; each non-null
     * value is attached again to the current player.
     */
    private var mMediaController: MediaControllerView? = null
        set(value) {
            if (value != null) {
                field = value
                attachToController()
            }
        }
    var mQuartileCompletedListener: QuartileListener? = null
    var mPlaybackEventListener: PlaybackEventListener? = null
    var nativeVideoAsset: NativeVideoAsset? = null
    private var nativeAssetListener: NativeBaseAsset.Listener? = null
    /**
     * Background scope used by loadVideo to set the data source and cache the video off the main
     * thread.
     */
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Default)

    init {
        requestLayout()
        invalidate()
    }

    /**
     * Releases the player first, which also clears the asset's event flags, then the surface, then
     * drops every listener. Exceptions are logged instead of thrown.
     */
    fun release() {
        try {
            releaseMediaPlayer()
            if (surface != null) {
                surface!!.release()
            }
            nativeAssetListener = null
            mQuartileCompletedListener = null
            mMediaErrorListener = null
            surfaceTextureListener = null
            mPlaybackEventListener = null
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "SDK encountered unexpected error in destroying video view; " + e.message
            )
        }
    }

    /**
     * Uses the same state value as onVideoPrepared, so isPrepared stays true after the surface is
     * destroyed.
     */
    fun setStatePrepared() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.currentState = 2
        }
    }

    /**
     * Only states -1, 0 and 1 count as not prepared, so a paused (4) or completed (5) player still
     * counts as prepared.
     */
    val isPrepared: Boolean
        get() {
            if (mMediaPlayer == null) return false
            return mMediaPlayer!!.currentState != -1 &&
                    mMediaPlayer!!.currentState != 0 &&
                    mMediaPlayer!!.currentState != 1
        }

    val isPlaying: Boolean
        get() = isPrepared && (mMediaPlayer?.isPlaying ?: false)

    fun muteIfReady() {
        if (mMediaPlayer != null) {
            mute()
        }
    }

    /**
     * Returns 0 when there is no player or it is not prepared, which ProgressHandler treats as
     * "skip this tick".
     */
    val currentPosition: Long
        get() {
            return if (isPrepared && mMediaPlayer != null) mMediaPlayer!!.currentPosition else 0
        }

    /**
     * Returns -1 when not prepared; ProgressHandler uses -1 to skip quartile checks.
     */
    val duration: Long
        get() {
            return if (isPrepared) (if (mMediaPlayer != null) mMediaPlayer!!.duration else 0) else -1
        }

    /**
     * Public view of mMediaController, with the same rule that null is ignored.
     */
    var mediaController: MediaControllerView?
        get() = mMediaController
        set(controller) {
            if (controller != null) {
                mMediaController = controller
                attachToController()
            }
        }

    /**
     * Reports 0 when no player exists.
     */
    val state: Int
        get() {
            if (mMediaPlayer == null) return 0
            return mMediaPlayer!!.currentState
        }

    /**
     * Sets the state to 5, hides the controller and stops the progress ticks. Q4 and the completed
     * event fire only while didCompleteQ4 is false, so a second completion is silent until
     * resetAssetState clears the flag. assetState must already hold a Boolean under that key, or
     * the cast throws; onVideoCompleted catches and logs it.
     */
    fun handleCompletion() {
        if (mMediaPlayer != null) mMediaPlayer!!.currentState = 5
        if (mMediaController != null) {
            mMediaController!!.hide()
        }
        if (progressHandler != null) {
            progressHandler!!.removeMessages(ProgressHandler.MSG_UPDATE_PROGRESS)
        }
        val videoAsset: NativeVideoAsset? = nativeVideoAsset
        if (videoAsset == null) {
            return
        }
        val assetState: MutableMap<String, Any> = (videoAsset.assetState)
        if (!(assetState["didCompleteQ4"] as Boolean)) {
            assetState.put("didCompleteQ4", true)
            // Saving the duration as the seek position makes a later play() seek to the end
            // instead of replaying.
            if (mMediaPlayer != null) videoAsset.seekPos = mMediaPlayer!!.duration

            // quartile events tracking.
            if (mQuartileCompletedListener != null) mQuartileCompletedListener!!.onQuartileCompleted(
                QuartileEvent.Q4
            )

            // play back events tracking.
            if (mPlaybackEventListener != null) mPlaybackEventListener!!.onPlaybackEvent(
                PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_COMPLETED
            )
        }
        // Set on every completion; updatePlaybackState then stops showing the controller.
        assetState.put("didSignalVideoCompleted", true)
    }

    /**
     * Runs when the surface becomes available, and needs both a URL and a surface. It recreates
     * the player if releaseMediaPlayer dropped it. It then restores the asset's saved seek
     * position and volume, so a new surface continues where the old one stopped. Without a bound
     * asset, only the data source is set. Any exception sets state -1 and is reported as error
     * code 1.
     */
    fun prepareMediaPlayer() {
        if (videoUrl != null && surface != null) {
            if (mMediaPlayer == null) mMediaPlayer = VideoPlayer(context)
            try {
                videoUrl?.apply {
                    mMediaPlayer?.setDataSource(this)
                }
                nativeVideoAsset?.apply {
                    val seekPos = this.seekPos
                    val currentVolume = this.currentVolume
                    mMediaPlayer?.setSurface(surface)
                    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build()
                    mMediaPlayer?.setAudioAttributes(audioAttributes)
                    // Calls the player directly rather than this.seekTo, which would skip the seek
                    // while the player is not yet prepared.
                    mMediaPlayer?.seekTo(seekPos)
                    mMediaPlayer?.setVolume(currentVolume)
                    attachToController()
                    // May start playback, depending on autoplay and on whether the user paused.
                    updatePlaybackState()
                }
            } catch (e: Exception) {
                mMediaPlayer?.currentState = -1
                onVideoError(1, "Unknown error")
            }
        }
    }

    /**
     * Does nothing unless playing. The position is saved later by the onVideoPaused callback, not
     * here.
     */
    fun pause() {
        if (isPlaying) {
            mMediaPlayer?.pause()
            mMediaPlayer?.currentState = 4
            mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_PAUSE)
        }
    }

    /**
     * Starts only if an asset is bound, the player is prepared and the screen is interactive. It
     * seeks to the saved position and applies the mute setting first. Example: a fresh asset
     * (videoStarted false) sends START; after a pause, with Q4 not reached, it sends RESUME; after
     * completion it sends no event.
     */
    fun play() {
        if (nativeVideoAsset == null) {
            return
        }
        val pm: PowerManager = context
            .getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenInteractive: Boolean = pm.isInteractive
        if (isPrepared && isScreenInteractive && mMediaPlayer != null) {
            if (!mMediaPlayer!!.isPlaying) {
                seekTo(nativeVideoAsset!!.seekPos)
                applyMuteSetting(nativeVideoAsset)
                mMediaPlayer?.play()
                mMediaPlayer?.currentState = 3
                progressHandler?.apply {
                    // The hasMessages check keeps a single progress loop running, so repeated
                    // play() calls do not double the tick rate.
                    if (!hasMessages(ProgressHandler.MSG_UPDATE_PROGRESS)) {
                        sendEmptyMessage(ProgressHandler.MSG_UPDATE_PROGRESS)
                    }
                }
                if (!nativeVideoAsset!!.videoStarted) {
                    mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_START)
                } else if (!((nativeVideoAsset!!.assetState)["didCompleteQ4"] as Boolean)) {
                    mPlaybackEventListener?.onPlaybackEvent(PlaybackEventListener.PlaybackEvent.PLAYBACK_EVENT_RESUME)
                }
                nativeVideoAsset!!.videoStarted = true
            }
        }
    }

    /**
     * Registers this view for player callbacks before starting; with no URL it does nothing.
     */
    fun initMediaPlayer() {
        if (videoUrl != null) {
            mMediaPlayer?.prepare()
            mMediaPlayer?.setVideoListener(this)
            mMediaPlayer?.start()
        }
    }

    /**
     * Stops the progress ticks and clears the asset flags before stopping and releasing the
     * player. It also detaches this view as listener, so a later load starts its events from
     * scratch.
     */
    fun releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            progressHandler?.removeMessages(ProgressHandler.MSG_UPDATE_PROGRESS)
            resetAssetState()
            clearVideoListener()
            mMediaPlayer?.stop()
            mMediaPlayer?.release()
            LogConfig.logger.logWithThrowable(TAG, "Media Player released")
            mMediaPlayer = null
        }
    }

    /**
     * Clears the quartile, progress, started and user-pause flags, so the next playback fires its
     * events again. didSignalVideoCompleted and seekPos are left as they are.
     */
    fun resetAssetState() {
        if (nativeVideoAsset == null) return
        val assetState: MutableMap<String, Any> = (nativeVideoAsset!!.assetState)
        assetState["didCompleteQ1"] = false
        assetState["didCompleteQ2"] = false
        assetState["didCompleteQ3"] = false

        nativeVideoAsset!!.userTriggeredPause = false
        nativeVideoAsset!!.videoStarted = false
        assetState["didCompleteQ4"] = false

        assetState["didCompleteProgress"] = false
    }

    fun clearVideoListener() {
        mMediaPlayer?.setVideoListener(null)
    }

    /**
     * Fits the view to the video's aspect ratio. With both specs EXACTLY, it grows one side to
     * cover the box: a 1920x1080 video in 1000x1000 gives 1000*1920/1080 = 1777 x 1000. With only
     * the width EXACTLY at 1080, the height becomes 1080*1080/1920 = 607, capped by an AT_MOST
     * height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var width: Int = View.getDefaultSize(videoWidth, widthMeasureSpec)
            var height: Int = View.getDefaultSize(videoHeight, heightMeasureSpec)
            if (videoWidth > 0 && videoHeight > 0) {
                val mode: Int = MeasureSpec.getMode(widthMeasureSpec)
                val size: Int = MeasureSpec.getSize(widthMeasureSpec)
                val hmode: Int = MeasureSpec.getMode(heightMeasureSpec)
                val hsize: Int = MeasureSpec.getSize(heightMeasureSpec)
                if (mode == MeasureSpec.EXACTLY && hmode == MeasureSpec.EXACTLY) {
                    width = size
                    height = hsize
                    if (videoWidth * height < width * videoHeight) {
                        height = width * videoHeight / videoWidth
                    } else if (videoWidth * height > width * videoHeight) {
                        width = height * videoWidth / videoHeight
                    }
                } else if (mode == MeasureSpec.EXACTLY) {
                    width = size
                    height = width * videoHeight / videoWidth
                    if (hmode == MeasureSpec.AT_MOST && height > hsize) {
                        height = hsize
                    }
                } else if (hmode == MeasureSpec.EXACTLY) {
                    height = hsize
                    width = height * videoWidth / videoHeight
                    if (mode == MeasureSpec.AT_MOST && width > size) {
                        width = size
                    }
                } else {
                    var mVideoWidth = videoWidth
                    var mVideoHeight = videoHeight
                    if (hmode == MeasureSpec.AT_MOST && mVideoHeight > hsize) {
                        mVideoHeight = hsize
                        mVideoWidth = hsize * videoWidth / videoHeight
                    }
                    if (mode == MeasureSpec.AT_MOST && mVideoWidth > size) {
                        mVideoWidth = size
                        mVideoHeight = size * videoHeight / videoWidth
                    }
                    width = mVideoWidth
                    height = mVideoHeight
                }
            }
            setMeasuredDimension(width, height)
        } catch (e: java.lang.Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "SDK encountered unexpected error in handling the onMeasure event; " + e.message
            )
        }
    }

    /**
     * Wraps handleCompletion so an error in completion handling is logged, not thrown into the
     * player's callback.
     */
    override fun onVideoCompleted() {
        try {
            handleCompletion()
        } catch (e: java.lang.Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "SDK encountered unexpected error in handling the media playback complete event; " + e.message
            )
        }
    }

    /**
     * Saves the player's position so play() and prepareMediaPlayer resume from it; a player that
     * is not prepared saves 0.
     */
    override fun onVideoPaused() {
        nativeVideoAsset?.apply { seekPos = this@VideoView.currentPosition }
    }

    /**
     * Also records the volume on the asset, so prepareMediaPlayer restores it after the surface is
     * recreated.
     */
    fun mute() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.setVolume(0.0f)
            nativeVideoAsset?.currentVolume = 0.0f
        }
    }

    fun unmute() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.setVolume(1.0f)
            nativeVideoAsset?.currentVolume = 1.0f
        }
    }

    /**
     * Shows the controller until completion has been signalled. A video that has already started
     * resumes unless the user paused it; one that has not started plays only if shouldAutoPlay is
     * set.
     */
    fun updatePlaybackState() {
        if (nativeVideoAsset == null) {
            return
        }
        val shouldAutoPlay: Boolean = nativeVideoAsset!!.shouldAutoPlay
        val userTriggeredPause: Boolean = nativeVideoAsset!!.userTriggeredPause
        if ((nativeVideoAsset?.assetState)?.get("didSignalVideoCompleted") != true) {
            mediaController?.show()
        }
        if (nativeVideoAsset!!.videoStarted) {
            mediaController?.updatePlayPauseIcon()
            mediaController?.applyMuteState()
            if (!userTriggeredPause) {
                play()
            }
        } else if (shouldAutoPlay) {
            play()
        }
    }

    fun unmuteIfReady() {
        if (mMediaPlayer != null) {
            unmute()
        }
    }

    fun setMediaErrorListener(listener: MediaErrorListener?) {
        mMediaErrorListener = listener
    }

    fun setPlaybackEventListener(playbackEventListener: PlaybackEventListener?) {
        mPlaybackEventListener = playbackEventListener
    }

    fun setQuartileCompletionListener(quartileCompletedListener: QuartileListener) {
        mQuartileCompletedListener = quartileCompletedListener
    }

    /**
     * The controller is enabled only once the player is prepared; onVideoPrepared enables it
     * later.
     */
    fun attachToController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController!!.setMediaPlayer(this)
            mMediaController!!.isEnabled = isPrepared
        }
    }

    override fun onPlaybackReset() {
    }

    /**
     * Ignored when no player exists. Otherwise it marks the player prepared, stores the video size
     * for onMeasure and tells the asset listener that the media asset has loaded.
     */
    override fun onVideoPrepared(videoWidth: Int, videoHeight: Int) {
        mMediaPlayer?.let {
            it.currentState = 2
            mMediaController?.isEnabled = true
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            nativeAssetListener?.onAssetLoaded(AdConstants.AssetType.ASSET_MEDIA)
        } ?: return
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        // Relayout is requested only when both sides are known, because onMeasure's ratio math
        // needs non-zero values.
        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout()
        }
    }

    /**
     * State -1 makes isPrepared false, so play, seekTo and progress ticks stop acting until a new
     * prepare.
     */
    override fun onVideoError(errorCode: Int, message: String) {
        LogConfig.logger.logWithThrowable(TAG, "Media Play Error $message")
        if (mMediaErrorListener != null) {
            mMediaErrorListener!!.onMediaError(errorCode)
        }
        if (mMediaPlayer != null) {
            mMediaPlayer!!.currentState = -1
        }
        if (mMediaController != null) {
            mMediaController!!.hide()
        }
    }

    /**
     * Clears the old video size and creates a fresh ProgressHandler for this view. Installing the
     * texture listener here is what later runs prepareMediaPlayer when the surface arrives.
     */
    fun bindVideoAsset(videoAsset: NativeVideoAsset) {
        videoWidth = 0
        videoHeight = 0
        nativeVideoAsset = videoAsset
        progressHandler = ProgressHandler(this)
        surfaceTextureListener = textureListener
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    /**
     * Ignored until the player is prepared.
     */
    fun seekTo(millis: Long) {
        if (isPrepared) {
            mMediaPlayer?.seekTo(millis)
        }
    }

    /**
     * Only mutes, and never unmutes; a null asset counts as "don't mute".
     */
    fun applyMuteSetting(videoAsset: NativeVideoAsset?) {
        val shouldMute: Boolean = if (videoAsset != null) videoAsset.mShouldMute else false
        if (shouldMute) {
            muteIfReady()
        }
    }

    /**
     * Always creates a new VideoPlayer and binds the asset and listener. The data source is set
     * and the video cached on the background scope; an IOException there marks the player state
     * -1. A missing descriptor gives a null URL, so nothing is loaded, and a duration of 0.
     */
    fun loadVideo(
        videoAsset: NativeVideoAsset,
        cacheListener: NativeVideoAsset.PlayCallback,
        nativeAssetListener: NativeBaseAsset.Listener?
    ) {
        mMediaPlayer = VideoPlayer(context)
        nativeVideoAsset = videoAsset
        this.nativeAssetListener = nativeAssetListener
        videoUrl = videoAsset.videoDescriptor?.getMediaUrl()
        val videoDuration: Long = videoAsset.videoDescriptor?.getDuration() ?: 0
        videoUrl?.apply {
            scope.launch {
                try {
                    mMediaPlayer?.setDataSource(this@apply)
                    mMediaPlayer?.cacheVideo(videoDuration, cacheListener)
                } catch (e: IOException) {
                    mMediaPlayer?.currentState = -1
                }
            }
        }
    }

    /**
     * Links the surface lifecycle to the player: a new surface prepares and resumes, and a
     * destroyed one pauses and releases the Surface.
     */
    private val textureListener = object : SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Reacts only while playing (state 3), so a resize re-seeks and re-applies the
            // playback state without starting a paused video. The current position replaces the
            // one saved at the last pause, so neither this seek nor play() jumps back.
            val isValidState = mMediaPlayer?.currentState == 3
            val hasValidSize = width > 0 && height > 0
            if (mMediaPlayer != null && isValidState && hasValidSize) {
                nativeVideoAsset?.seekPos = currentPosition
                val seekPos = nativeVideoAsset?.seekPos ?: 0L
                // A zero position skips the explicit seek.
                if (seekPos != 0L) {
                    seekTo(seekPos)
                }
                updatePlaybackState()
            }
        }

        // Pausing first and then setting state 2 on a prepared player keeps isPrepared true, so
        // play() can resume once a new surface arrives. Returning true lets the TextureView
        // release the SurfaceTexture.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            pause()
            if (isPrepared) setStatePrepared()
            mMediaPlayer?.onSurfaceDestroyed()
            this@VideoView.surface?.apply {
                this.release()
                this@VideoView.surface = null
            }
            mMediaController?.hide()
            return true
        }

        // Wrapping the texture in a Surface and preparing here means playback can only start once
        // the view is attached and has a surface.
        @TargetApi(VERSION_CODES.JELLY_BEAN)
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            this@VideoView.surface = Surface(surface)
            prepareMediaPlayer()
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    /**
     * Gets Q1–Q3 from ProgressHandler and Q4 from handleCompletion, each at most once between
     * resets.
     */
    interface QuartileListener {
        fun onQuartileCompleted(quartileEvent: QuartileEvent)
    }

    enum class QuartileEvent(value: String) {
        Q1("Q1"), Q2("Q2"), Q3("Q3"), Q4("Q4");
    }

    /**
     * Gets START and RESUME from play(), PAUSE from pause() and COMPLETED from handleCompletion.
     */
    interface PlaybackEventListener {
        fun onPlaybackEvent(playbackEvent: PlaybackEvent)

        enum class PlaybackEvent(value: String) {
            PLAYBACK_EVENT_START("start"),  // when play() was called for the 1st time
            PLAYBACK_EVENT_PAUSE("pause"),  // when playback was paused
            PLAYBACK_EVENT_RESUME("resume"), // when the player was resumed after a pause state
            PLAYBACK_EVENT_COMPLETED("completed");

        }
    }

    /**
     * Gets the player's error code, or 1 when prepareMediaPlayer fails.
     */
    interface MediaErrorListener {
        fun onMediaError(what: Int)
    }

    /**
     * Runs on the main looper and holds the view weakly, so queued messages don't keep a released
     * view from being collected. Once the view is gone, no new message is sent and the loop ends.
     */
    class ProgressHandler(videoView: VideoView) : Handler(Looper.getMainLooper()) {
        private val videoView: WeakReference<VideoView>

        init {
            this.videoView = WeakReference(videoView)
        }

        override fun handleMessage(msg: Message) {
            val vv: VideoView? = videoView.get()

            // The next tick is scheduled only from inside this branch, so removeMessages or a
            // collected view stops the loop.
            if (vv != null && msg.what == MSG_UPDATE_PROGRESS) {
                val mediaDuration: Long = vv.duration
                val currentTime: Long = vv.currentPosition

                // Skips the checks while the player is not prepared (duration -1) or still at
                // position 0.
                if (mediaDuration != -1L && currentTime != 0L) {
                    val videoAsset: NativeVideoAsset? = vv.nativeVideoAsset
                    if (videoAsset != null) {
                        val progressTracker: TrackingEvent? = videoAsset.progressTracker

                        // The progress tracker is checked until didCompleteProgress is true. When
                        // durationMillis is Long.MIN_VALUE, it is checked only if percentage
                        // differs from Double.MIN_VALUE.
                        if (!((videoAsset.assetState)["didCompleteProgress"] as Boolean) && progressTracker != null) {
                            // check if progress tracker need to fire.
                            if (progressTracker.durationMillis == Long.MIN_VALUE) {
                                if (progressTracker.percentage != Double.MIN_VALUE) {
                                    checkProgressTracker(currentTime, mediaDuration, videoAsset)
                                }
                            } else {
                                checkProgressTracker(currentTime, mediaDuration, videoAsset)
                            }
                        }

                        // check if q1 tracking need to fire

                        if (!((videoAsset.assetState)["didCompleteQ1"] as Boolean)) {
                            // Cross-multiplied to avoid division: with a duration of 10000 ms, Q1
                            // fires at 2500 ms, since 4*2500 - 10000 = 0.
                            val isQ1Reached: Boolean = 4 * currentTime - mediaDuration >= 0
                            if (isQ1Reached) {
                                (videoAsset.assetState).put("didCompleteQ1", true)
                                if (vv.mQuartileCompletedListener != null) vv.mQuartileCompletedListener!!.onQuartileCompleted(
                                    QuartileEvent.Q1
                                )
                            }
                        }

                        if (!((videoAsset.assetState)["didCompleteQ2"] as Boolean)) {
                            // Fires at half the duration, e.g. 5000 of 10000 ms.
                            val isQ2Reached: Boolean = 2 * currentTime - mediaDuration >= 0
                            if (isQ2Reached) {
                                (videoAsset.assetState).put("didCompleteQ2", true)
                                if (vv.mQuartileCompletedListener != null) vv.mQuartileCompletedListener!!.onQuartileCompleted(
                                    QuartileEvent.Q2
                                )
                            }
                        }

                        if (!((videoAsset.assetState)["didCompleteQ3"] as Boolean)) {
                            // Fires at three quarters, e.g. 4*7500 - 3*10000 = 0.
                            val isQ3Reached: Boolean = 4 * currentTime - 3 * mediaDuration >= 0
                            if (isQ3Reached) {
                                (videoAsset.assetState).put("didCompleteQ3", true)
                                if (vv.mQuartileCompletedListener != null) vv.mQuartileCompletedListener!!.onQuartileCompleted(
                                    QuartileEvent.Q3
                                )
                            }
                        }
                    }
                }
                sendEmptyMessageDelayed(
                    MSG_UPDATE_PROGRESS,
                    UPDATE_DELAY_MS.toLong()
                ) // Throttle progress updates.
            }
            // Runs for every message, including the progress message after rescheduling.
            super.handleMessage(msg)
        }

        fun checkProgressTracker(
            currentTime: Long,
            mediaDuration: Long,
            videoAsset: NativeVideoAsset
        ) {
            val progressTracker: TrackingEvent = videoAsset.progressTracker ?: return
            var isActionRequired = false

            when (progressTracker.offsetType) {
                TrackingEvent.OffsetType.PERCENTAGE -> {
                    val percentage = (currentTime * 100 / mediaDuration).toDouble()

                    // send tracking once the percentage reaches the progress tracker value.
                    isActionRequired = percentage >= progressTracker.percentage

                    if (isActionRequired) {
                        progressTracker.sendWithMacros(videoAsset.getMacroMapForTrackers())
                    }
                }

                TrackingEvent.OffsetType.DURATION -> {
                    isActionRequired = currentTime >= progressTracker.durationMillis

                    if (isActionRequired) {
                        progressTracker.sendWithMacros(videoAsset.getMacroMapForTrackers())
                    }
                }

                else -> {}
            }

            (videoAsset.assetState).put(
                "didCompleteProgress",
                isActionRequired
            )
        }

        /**
         * Message id for the progress loop and its delay of one second between ticks.
         */
        companion object {
            const val MSG_UPDATE_PROGRESS: Int = 1
            const val UPDATE_DELAY_MS: Int = 1000
        }
    }

    /**
     * Log tag taken from the class's simple name.
     */
    companion object {
        private val TAG: String = VideoView::class.simpleName!!
    }
}
