package ai.bellalin.rendering

import ai.bellalin.rendering.models.NativeVideoAsset

internal class VideoPlayer {
    var playbackStarted = false
    private var playCallback: NativeVideoAsset.PlayCallback? = null

    // Runs once playback begins: notifies the callback and marks playback as started.
    class PlaybackStartCoroutine(private val player: VideoPlayer) {

        fun start() {
            val callback = player.playCallback
            callback?.onPlayRequested()
            // Set after the callback runs, so the callback still sees playbackStarted as false.
            player.playbackStarted = true
        }
    }
}
