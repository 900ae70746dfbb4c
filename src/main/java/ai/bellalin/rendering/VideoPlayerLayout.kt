/*
 * Builds a video player in code. A full-size VideoView sits in a RelativeLayout, with a hidden,
 * centered ProgressBar above it and a MediaControllerView pinned to the bottom and attached to the
 * video view.
 */
package ai.bellalin.rendering

import android.content.Context
import android.widget.ProgressBar
import android.widget.RelativeLayout

internal class VideoPlayerLayout(context: Context) : RelativeLayout(context) {
    private val TAG = VideoPlayerLayout::class.java.simpleName

    private lateinit var mVideoView: VideoView
    private lateinit var mProgressBar: ProgressBar

    val videoView: VideoView
        get() = mVideoView

    init {
        init()
    }

    fun onViewReady() {

    }

    /**
     * addVideoView must run before addMediaController, because the controller is set on the
     * lateinit mVideoView. Later children draw above earlier ones, so the progress bar and
     * controller sit over the video.
     */
    private fun init() {
        addVideoView()
        addProgressBar()
        addMediaController()
    }

    private fun addProgressBar() {
        mProgressBar = ProgressBar(context)
        mProgressBar.visibility = GONE
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.addRule(CENTER_IN_PARENT)
        addView(mProgressBar, params)
    }

    private fun addMediaController() {
        val mediaController = MediaControllerView(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // -1 is RelativeLayout.TRUE, the value a rule such as ALIGN_PARENT_BOTTOM expects.
        params.addRule(ALIGN_PARENT_BOTTOM, -1)
        mVideoView.mediaController = mediaController
        addView(mediaController, params)
    }

    private fun addVideoView() {
        mVideoView = VideoView(context)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        params.addRule(CENTER_IN_PARENT)
        addView(mVideoView, params)
    }
}
