package ai.bellalin.rendering

import ai.bellalin.rendering.models.NativeVideoAsset
import android.content.Context
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The video engine VideoView drives: an ExoPlayer behind MediaPlayer-style calls, reporting to a
 * VideoPlayerListener. Built and called on the main thread, except setDataSource and
 * cacheVideo, which VideoView calls from a background coroutine.
 */
internal class VideoPlayer(context: Context) {
    var playbackStarted = false
    private var playCallback: NativeVideoAsset.PlayCallback? = null

    /**
     * -1 error, 0 none, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed. prepare sets 1;
     * VideoView sets the others.
     */
    var currentState = 0

    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private var videoListener: VideoPlayerListener? = null
    @Volatile
    private var dataSource: String? = null
    /**
     * The VAST duration, used until the player knows the media's own.
     */
    @Volatile
    private var videoDuration = 0L

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Ready after prepare means prepared; later ready states follow seeks and buffering.
                Player.STATE_READY -> if (currentState == 1) {
                    videoListener?.onVideoPrepared(player.videoSize.width, player.videoSize.height)
                }

                Player.STATE_ENDED -> videoListener?.onVideoCompleted()
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoListener?.onVideoSizeChanged(videoSize.width, videoSize.height)
        }

        override fun onPlayerError(error: PlaybackException) {
            videoListener?.onVideoError(error.errorCode, error.message ?: "")
        }
    }

    init {
        player.addListener(playerListener)
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    val currentPosition: Long
        get() = player.currentPosition

    val duration: Long
        get() = player.duration.takeIf { it != C.TIME_UNSET } ?: videoDuration

    fun setDataSource(url: String) {
        dataSource = url
    }

    fun setSurface(surface: Surface?) {
        player.setVideoSurface(surface)
    }

    /**
     * The player does not take audio focus, so the app's own audio is left alone.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes) {
        player.setAudioAttributes(audioAttributes, false)
    }

    fun seekTo(millis: Long) {
        player.seekTo(millis)
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun play() {
        player.play()
    }

    /**
     * The listener's onVideoPaused lets VideoView keep the position.
     */
    fun pause() {
        player.pause()
        videoListener?.onVideoPaused()
    }

    /**
     * Sets the media from setDataSource; start then loads it.
     */
    fun prepare() {
        dataSource?.let { player.setMediaItem(MediaItem.fromUri(it)) }
        currentState = 1
    }

    /**
     * Starts loading the media; onVideoPrepared follows once it can play. Playback itself waits
     * for play.
     */
    fun start() {
        player.prepare()
    }

    fun stop() {
        player.stop()
        videoListener?.onPlaybackReset()
    }

    fun release() {
        player.removeListener(playerListener)
        player.release()
        playCallback = null
    }

    fun setVideoListener(listener: VideoPlayerListener?) {
        videoListener = listener
    }

    /**
     * Keeps the VAST duration and the callback, then asks for playback on the main thread; the
     * player buffers the media itself once started.
     */
    suspend fun cacheVideo(videoDuration: Long, playCallback: NativeVideoAsset.PlayCallback) {
        this.videoDuration = videoDuration
        this.playCallback = playCallback
        withContext(Dispatchers.Main) {
            PlaybackStartNotifier(this@VideoPlayer).start()
        }
    }

    /**
     * Drops the surface before VideoView releases it.
     */
    fun onSurfaceDestroyed() {
        player.setVideoSurface(null)
    }

    // Runs once playback begins: notifies the callback and marks playback as started.
    class PlaybackStartNotifier(private val player: VideoPlayer) {

        fun start() {
            val callback = player.playCallback
            callback?.onPlayRequested()
            // Set after the callback runs, so the callback still sees playbackStarted as false.
            player.playbackStarted = true
        }
    }
}
