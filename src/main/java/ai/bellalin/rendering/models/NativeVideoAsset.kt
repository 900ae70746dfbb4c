/*
 * Parses a VAST document into a native video ad, places its player in the container's media view,
 * and fires tracking URLs for the impression, playback start, quartiles, clicks, errors and
 * companion views. load() must run first: it creates the player layout and parses the VAST. On
 * success, initInfo() copies click and tracker data and resets the state flags before the video is
 * loaded. render() then attaches the player, wires its listeners through prepareVideoView() and
 * starts the impression tracker and a main-thread visibility poll. The poll pauses playback below
 * the configured threshold and resumes it when the view returns. Playback start picks a companion;
 * when a companion URL was chosen, completion swaps the player for that companion image.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.LogConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.PrimeModule
import ai.bellalin.rendering.CompanionAdSelector
import ai.bellalin.rendering.ErrorCode
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.NativeAdTracker
import ai.bellalin.rendering.TrackingEvent
import ai.bellalin.rendering.VastAd
import ai.bellalin.rendering.VastProcessor
import ai.bellalin.rendering.VastProcessorListener
import ai.bellalin.rendering.VastResponse
import ai.bellalin.rendering.VastMacro
import ai.bellalin.rendering.VideoPlayerLayout
import ai.bellalin.rendering.VideoView
import ai.bellalin.rendering.VideoView.PlaybackEventListener.PlaybackEvent

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView

import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

@KeepFieldsAndConstructors
class NativeVideoAsset : NativeBaseAsset() {

    /**
     * Per-playback flags under the companion KEY_ constants; initInfo() resets every one to false,
     * and KEY_DID_SIGNAL_VIDEO_COMPLETED being true blocks both trackers from starting and makes
     * render() show the companion instead of video.
     */
    var assetState: MutableMap<String, Any> = HashMap()

    var videoStarted = false
    var mShouldMute = false
    var shouldAutoPlay = false
    /**
     * getMacroMapForTrackers() reports the muted player state only when this is exactly 0f.
     */
    var currentVolume = 1.0f
    var seekPos: Long = 0
    var videoDescriptor: VastAd? = null
    var userTriggeredPause = false
    var progressTracker: TrackingEvent? = null

    private var videoPlayerControls: VideoPlayerControls? = null
    private var mNativeVideoWrapper: VideoPlayerLayout? = null

    private var clickThroughUrl: String? = null
    private var companionUrl: String? = null
    private var companionClickThroughUrl: String? = null
    /**
     * Context and container are held weakly; every use calls get() and skips its work when the
     * referent is gone.
     */
    private var mContextRef: WeakReference<Context>? = null
    private var nativeAdContainerRef: WeakReference<BellalinNativeAdContainer>? = null

    private var quartileCompletedListener: VideoView.QuartileListener? = null
    private var playbackEventListener: VideoView.PlaybackEventListener? = null
    var nativeVideoAssetListener: VideoAssetListener? = null

    /**
     * Starts the trackers when the video view is attached to the window and stops them when it is detached.
     */
    private val onAttachStateChangeListener: View.OnAttachStateChangeListener =
        object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                startNativeTracker()
                startVideoVisibilityTracker()
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Marking the view invisible on detach makes onActivityResumed/onActivityPaused
                // leave playback alone, and the first poll that finds it back in range calls
                // updatePlaybackState().
                isVideoViewVisible = false
                stopNativeTracker()
                stopVideoVisibilityTracker()
            }
        }

    /**
     * Chooses a companion sized to the player's current width and height and keeps it only if it
     * has a resource of type 1 with a valid URL; it runs on every playback start.
     */
    private fun buildCompanionImageAssets() {
        videoDescriptor?.let { descriptor ->
            mNativeVideoWrapper?.apply {
                val selectedCompanion = CompanionAdSelector.selectCompanion(
                    width.toDouble(),
                    height.toDouble(),
                    descriptor
                )

                val scaledDownCompanion = selectedCompanion?.resourcesOfType(1.toByte())
                    ?.firstOrNull { (it.url != null && URLUtil.isValidUrl(it.url)) }
                // A missing companion or resource means no companion; error trackers fire only
                // when the descriptor actually listed companion ads.
                if (selectedCompanion == null || scaledDownCompanion == null) {
                    /*
                        If Selected Companion or its static resource is null, treat it as no companion.
                        If the descriptor still has companion ads, fire the no-best-fit error trackers.
                    */
                    descriptor.companionAds?.let {
                        if (it.isNotEmpty()) {
                            this@NativeVideoAsset.fireTrackersForNoBestFitCompanion()
                        }
                    }
                    return
                }
                // The stored URL and click-through are later read by loadCompanionStatic() and the
                // companion click handler.
                descriptor.setCompanionAd(selectedCompanion)
                this@NativeVideoAsset.companionUrl = scaledDownCompanion.url
                this@NativeVideoAsset.companionClickThroughUrl =
                    selectedCompanion.clickThroughUrl
                if (mTrackers == null) {
                    mTrackers = ArrayList()
                }
                // Adds the companion's creativeView trackers to this asset and copies its error
                // trackers into the same list, so invokeTrackersOfType() finds them.
                mTrackers?.run {
                    addAll(selectedCompanion.trackersOf("creativeView"))
                    copyTrackersOfType(this, "error")
                }
            }
        }
    }

    /**
     * Error trackers get the [ERRORCODE] macro filled with the no-best-fit companion code.
     */
    private fun fireTrackersForNoBestFitCompanion() {
        val macroForNoBestFitCompanion: MutableMap<String, String> = mutableMapOf()
        macroForNoBestFitCompanion.put(
            "[ERRORCODE]",
            ErrorCode.NO_BEST_FIT_COMPANION.code.toString()
        )
        invokeTrackersOfType("error", macroForNoBestFitCompanion)
    }

    private fun handleCompanionTrackers(companionView: View) {
        if (containsTrackersOfType("creativeView")) {
            // creativeView trackers fire when the companion image is attached; the listener
            // removes itself on the first detach, so later re-attachments do not fire them again.
            companionView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    invokeTrackersOfType("creativeView", null)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    companionView.removeOnAttachStateChangeListener(this)
                }
            })
        }
        // A click opens the companion click-through, if any, with openMode 2; companionClick
        // trackers fire even when there is no click-through URL.
        companionView.setOnClickListener {
            companionClickThroughUrl?.let { url ->
                val clickEvent = NativeOnClickModel().apply {
                    this.url = url
                    openMode = 2
                }
                listener?.onClickThrough(clickEvent)
            }

            if (containsTrackersOfType("companionClick")) {
                invokeTrackersOfType("companionClick", null)
            }
        }
    }

    private fun loadCompanionStatic() {
        val nativeAdContainer = nativeAdContainerRef?.get()
        // Does nothing unless the container is still alive and a companion was selected.
        if (nativeAdContainer != null && companionUrl != null) {
            // Releasing first frees the player and nulls the wrapper, so later visibility polls
            // and render() calls skip the video path.
            releaseVideoView()
            val companionView = ImageView(nativeAdContainer.context)
            Picasso.get().load(companionUrl as String).into(companionView)
            val mediaViewContainer =
                nativeAdContainer.findViewById<BellalinMediaView>(nativeAdContainer.mediaViewId!!)
            handleCompanionTrackers(companionView)
            mediaViewContainer?.removeAllViews()
            mediaViewContainer?.addView(companionView)
        }
    }

    /**
     * Handles Quartile Completion events.
     * @param q Indicates quartile event on elapsed.
     */
    private fun handleQuartileTracking(q: VideoView.QuartileEvent) {
        // Each quartile maps to its VAST tracker type with a freshly built macro map; any other
        // event value is ignored.
        when (q) {
            VideoView.QuartileEvent.Q1 -> {
                invokeTrackersOfType("firstQuartile", getMacroMapForTrackers())
            }

            VideoView.QuartileEvent.Q2 -> invokeTrackersOfType(
                "midpoint", getMacroMapForTrackers()
            )

            VideoView.QuartileEvent.Q3 -> invokeTrackersOfType(
                "thirdQuartile", getMacroMapForTrackers()
            )

            VideoView.QuartileEvent.Q4 -> {
                invokeTrackersOfType("complete", getMacroMapForTrackers())
            }

            else -> return
        }
    }

    private fun handleVideoClick(url: String) {
        // Clicks are ignored while the player is still loading or after the wrapper was released.
        if (mNativeVideoWrapper?.videoView?.isPrepared == true) { // i.e. video not in loading state
            val clickEvent = NativeOnClickModel().apply {
                this.url = url
                openMode = 2
            }
            listener?.onClickThrough(clickEvent)
        }
    }

    private fun initInfo() {
        // Without player controls, both mute and autoplay default to false, which affects the
        // inventory-state macro.
        mShouldMute = videoPlayerControls?.muteByDefault ?: false
        shouldAutoPlay = videoPlayerControls?.autoPlay ?: false

        // Must run after videoDescriptor is set; its trackers are appended to any already present,
        // such as companion trackers.
        videoDescriptor?.apply {
            this@NativeVideoAsset.clickThroughUrl = this.clickThroughUrl
            if (mTrackers == null) {
                mTrackers = ArrayList()
            }
            mTrackers?.addAll(trackers)
            progressTracker = this.getTrackingEvent()
        }
        // Resetting all flags lets a freshly loaded descriptor track quartiles, impression and
        // completion from scratch.
        assetState.apply {
            put(KEY_DID_COMPLETE_Q1, false)
            put(KEY_DID_COMPLETE_Q2, false)
            put(KEY_DID_COMPLETE_Q3, false)
            put(KEY_DID_COMPLETE_Q4, false)
            put(KEY_DID_IMPRESSION_FIRE, false)
            put(KEY_MAP_VIEWABILITY_PARAMS, hashMapOf<String, Any>())
            put(KEY_DID_SIGNAL_VIDEO_COMPLETED, false)
            put(KEY_DID_Q4_FIRE, false)
            put(KEY_DID_COMPLETE_PROGRESS, false)
        }
    }

    private fun prepareVideoView(videoView: VideoView) {
        // The video view starts unclickable; render() later sets a click listener on it, which
        // makes a View clickable again.
        videoView.isClickable = false
        videoView.id = Int.MAX_VALUE
        videoView.bindVideoAsset(this)
        quartileCompletedListener = object : VideoView.QuartileListener {
            override fun onQuartileCompleted(q: VideoView.QuartileEvent) {
                // The external listener is told first, then the VAST quartile trackers fire.
                nativeVideoAssetListener?.onQuartileEvent(q)
                handleQuartileTracking(q)
            }
        }
        videoView.setQuartileCompletionListener(quartileCompletedListener!!)

        playbackEventListener = object : VideoView.PlaybackEventListener {
            override fun onPlaybackEvent(event: PlaybackEvent) {
                nativeVideoAssetListener?.onPlaybackEvent(event)
                when (event) {
                    PlaybackEvent.PLAYBACK_EVENT_START -> {
                        handleVideoPlayerTracking("start", null)
                        buildCompanionImageAssets() // call function on everytime playback starts.
                    }

                    // On completion, impression and visibility tracking stop so the poll no longer
                    // pauses or resumes the finished video.
                    PlaybackEvent.PLAYBACK_EVENT_COMPLETED -> {
                        stopNativeTracker()
                        stopVideoVisibilityTracker()
                        loadCompanionStatic()
                    }

                    else -> {}
                }
            }
        }

        videoView.setPlaybackEventListener(playbackEventListener)

        videoView.setMediaErrorListener(object : VideoView.MediaErrorListener {
            override fun onMediaError(errorCode: Int) {
                LogConfig.logger.log(
                    LogConfig.LogLevel.DEBUG,
                    TAG,
                    "Error while playing media: $errorCode"
                )
                // Media errors are only logged and reported through the media-play error tracker;
                // playback state is not touched here.
                fireErrorTracker(ErrorCode.MEDIA_PLAY_ERROR)
            }
        })
    }

    /**
     * Also drops the external video listener, so no playback callbacks reach it after the swap to
     * the companion.
     */
    private fun releaseVideoView() {
        mNativeVideoWrapper?.videoView?.release()
        mNativeVideoWrapper = null
        nativeVideoAssetListener = null
    }

    private val vastProcessor = VastProcessor()
    /**
     * load() parses this; when it is null, load() reports a drop instead.
     */
    private var vastXml: String? = null
    var visibilityTrackerRunning = false
    private var isVideoViewVisible = true
    /**
     * Read once at construction; supplies minPercentageToPlay for the visibility check and
     * pollingInterval for the poll.
     */
    private var videoViewability: RenderConfig.VideoViewability =
        (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig).getVideoViewabilityConfig()
    override var impressionTrackerRunning = false
    override var impressionFired = false

    companion object {
        private val TAG = NativeVideoAsset::class.simpleName!!
        const val KEY_DID_COMPLETE_Q1 = "didCompleteQ1"
        const val KEY_DID_COMPLETE_Q2 = "didCompleteQ2"
        const val KEY_DID_COMPLETE_Q3 = "didCompleteQ3"
        const val KEY_DID_COMPLETE_Q4 = "didCompleteQ4"
        const val KEY_DID_IMPRESSION_FIRE = "didImpressionFire"
        const val KEY_MAP_VIEWABILITY_PARAMS = "mapViewabilityParams"
        const val KEY_DID_SIGNAL_VIDEO_COMPLETED = "didSignalVideoCompleted"
        const val KEY_DID_Q4_FIRE = "didQ4Fire"
        const val KEY_DID_COMPLETE_PROGRESS = "didCompleteProgress"
    }

    private val videoViewVisibilityChecker = Runnable {
        trackVideoViewVisibility()
    }
    /**
     * Bound to the main looper so every poll reads view geometry on the UI thread.
     */
    private val videoVisibilityHandler = Handler(Looper.getMainLooper())

    /**
     * Used to measure ({@link View#getGlobalVisibleRect}) a view element.
     * View should be minimum X% visible (X = minPercentageToPlay) to activate video playback.
     * For eg, if minPercentageToPlay is set to 70, and 90% of the ad is visible, video playback is activated.
     *
     * @param view specific view to measure its visibility
     * @return whether ad is in visible range based on current visibility and configured threshold
     */
    private fun isVideoViewInVisibleRange(view: View): Boolean {
        // Areas are Longs so area*100 cannot overflow. Example: measured 400x300 = 120000 and
        // visible 400x200 = 80000, with a threshold of 70: 8,000,000 < 8,400,000, so the result is
        // false (about 66% visible).
        with(view) {
            val visibleRect = Rect()
            // getGlobalVisibleRect() returns false when no part of the view is on screen, which
            // counts as out of range.
            if (getGlobalVisibleRect(visibleRect)) {
                val actualHeight = visibleRect.height().toLong()
                val actualWidth = visibleRect.width().toLong()
                val actualArea = actualWidth * actualHeight

                val totalHeight = measuredHeight.toLong()
                val totalWidth = measuredWidth.toLong()
                val totalArea = totalWidth * totalHeight

                // To make sure, we don't divide 0/0
                if (totalArea > 0 && actualArea * 100 >= totalArea * videoViewability.minPercentageToPlay) return true
            }
            return false
        }
    }

    /**
     * Player capabilities and click type are always set; the other macros appear only when they
     * have a value. Example: autoplay on, mute off, volume 0.5 gives "autoplayed" and no player
     * state.
     */
    fun getMacroMapForTrackers(): HashMap<String, String> {
        val playerCapabilities = "mute,autoplay"
        val clickType = "1"
        val macroMap = HashMap<String, String>()
        macroMap[VastMacro.PLAYER_CAPABILITIES.macro] = playerCapabilities
        macroMap[VastMacro.CLICK_TYPE.macro] = clickType

        var inventoryState = ""
        // Autoplay with mute gives "mautoplayed" and autoplay without mute gives "autoplayed".
        // Without autoplay the macro is left out.
        if (shouldAutoPlay && mShouldMute) {
            inventoryState += "mautoplayed"
        } else if (shouldAutoPlay && !mShouldMute) {
            inventoryState += "autoplayed"
        }

        if (inventoryState.isNotEmpty()) {
            macroMap[VastMacro.INVENTORY_STATE.macro] = inventoryState
        }

        var playerState = ""
        if (currentVolume == 0f) playerState += "muted"
        if (playerState.isNotEmpty()) {
            macroMap[VastMacro.PLAYER_STATE.macro] = playerState
        }

        videoDescriptor?.apply {
            getMediaUrl()?.apply {
                macroMap[VastMacro.ASSET_URI.macro] = this
            }
        }
        return macroMap
    }

    /**
     * The macro map is built only when such trackers exist; caller entries are applied last, so
     * they override the defaults.
     */
    fun handleVideoPlayerTracking(eventType: String, macroSubstitution: Map<String, String>?) {
        if (containsTrackersOfType(eventType)) {
            val macroMap = getMacroMapForTrackers()
            macroSubstitution?.let { macroMap.putAll(it) }
            invokeTrackersOfType(eventType, macroMap)
        }
    }

    fun startNativeTracker() {
        // Guards against a second tracker, tracking after the impression fired, and tracking after
        // the video signalled completion.
        if (!impressionFired && !impressionTrackerRunning && assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] != true) {
            impressionTrackerRunning = true
            val context = mContextRef?.get()
            mNativeVideoWrapper?.let {
                if (context != null) {
                    // A new VIDEO tracker is created on each start and measures the inner video
                    // view, not the wrapper.
                    nativeAdTracker = NativeAdTracker(NativeAdTracker.AdType.VIDEO)
                    nativeAdTracker!!.startTracking(context, it.videoView, this@NativeVideoAsset)
                }
            }
        }
    }

    override fun stopNativeTracker() {
        impressionTrackerRunning = false
        val context = mContextRef?.get()
        if (context != null) {
            // Untracking needs the Context; if it has been collected, only the flag is cleared.
            nativeAdTracker?.untrackAsset(context, this)
        }
    }

    fun startVideoVisibilityTracker() {
        // The flag keeps repeated calls from attached, resumed and render paths from starting
        // parallel poll loops.
        if (!visibilityTrackerRunning && assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] != true) {
            visibilityTrackerRunning = true
            // The first check runs on the next main-loop pass; trackVideoViewVisibility()
            // reschedules the rest.
            videoVisibilityHandler.post(videoViewVisibilityChecker)
        }
    }

    fun stopVideoVisibilityTracker() {
        visibilityTrackerRunning = false
        // Clears every pending message on this handler, which is used only for the visibility
        // checker.
        videoVisibilityHandler.removeCallbacksAndMessages(null)
    }

    interface VideoAssetListener {
        fun onPlaybackEvent(event: PlaybackEvent)
        fun onQuartileEvent(q: VideoView.QuartileEvent)
    }

    interface PlayCallback {
        fun onPlayRequested()
    }

    private fun trackVideoViewVisibility() {
        mNativeVideoWrapper?.let { view ->
            if (!isVideoViewInVisibleRange(view)) {
                view.videoView.pause()
                isVideoViewVisible = false
            } else {
                if (!isVideoViewVisible) {
                    isVideoViewVisible = true
                    view.videoView.updatePlaybackState()
                }
            }
        }
        // The poll reschedules itself even when the wrapper is null; only
        // stopVideoVisibilityTracker() ends the loop.
        videoVisibilityHandler.postDelayed(videoViewVisibilityChecker, videoViewability.pollingInterval)
    }

    override fun destroy() {
        // Polling stops before the player is released so no queued check touches the released
        // view.
        stopVideoVisibilityTracker()
        mNativeVideoWrapper?.videoView?.release()
        mNativeVideoWrapper = null
        nativeVideoAssetListener = null
        listener = null
        playbackEventListener = null
        quartileCompletedListener = null
        // Cancels any VAST parsing still in progress for this asset.
        vastProcessor.cancel()
        super.destroy()
    }

    override fun onActivityResumed(context: Context) {
        startVideoVisibilityTracker()
        // Resumes the video only if it was last known to be visible; otherwise the poll decides.
        if (isVideoViewVisible) mNativeVideoWrapper?.videoView?.updatePlaybackState()
    }

    override fun onActivityPaused(context: Context) {
        stopVideoVisibilityTracker()
        if (isVideoViewVisible) mNativeVideoWrapper?.videoView?.pause()
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        // Only the listener references are dropped here; the player, trackers and state stay as
        // they are.
        playbackEventListener = null
        quartileCompletedListener = null
    }

    override fun render(
        viewId: Int?,
        nativeAdContainer: BellalinNativeAdContainer
    ) {
        viewId?.let {
            val mediaView = nativeAdContainer.findViewById<View>(it)
            // Any view other than a BellalinMediaView is logged and left untouched.
            if (mediaView is BellalinMediaView) {
                nativeAdContainerRef = WeakReference(nativeAdContainer)
                // After completion, re-rendering shows the companion image instead of rebuilding
                // the player.
                if (assetState[KEY_DID_SIGNAL_VIDEO_COMPLETED] == true && companionUrl != null) {
                    loadCompanionStatic()
                    return
                }
                mNativeVideoWrapper?.apply {
                    mediaView.removeAllViews()
                    mNativeVideoWrapper?.apply {
                        // When the wrapper is already attached, no attach callback arrives for it,
                        // so tracking starts here.
                        if (isAttachedToWindow) {
                            startNativeTracker()
                            startVideoVisibilityTracker()
                        }
                    }
                    addOnAttachStateChangeListener(onAttachStateChangeListener)
                    prepareVideoView(mNativeVideoWrapper!!.videoView)
                    mediaView.addView(mNativeVideoWrapper)
                    // A click opens the click-through only once the player is prepared, but the
                    // "click" trackers fire on every click.
                    mNativeVideoWrapper!!.videoView.setOnClickListener {
                        clickThroughUrl?.let { url -> handleVideoClick(url) }
                        if (containsTrackersOfType("click")) {
                            invokeTrackersOfType("click", hashMapOf())
                        }
                    }
                }
            } else {
                LogConfig.logger.log(
                    LogConfig.LogLevel.DEBUG,
                    NativeAdRenderer.TAG,
                    "Invalid View for $assetName"
                )
            }
        }
    }

    fun load(
        context: Context, videoAssetListener: VideoAssetListener?,
        assetListener: NativeBaseAsset.Listener?
    ) {
        // The wrapper must exist before parsing so the VAST callback can load the video into it.
        mContextRef = WeakReference(context)
        mNativeVideoWrapper = VideoPlayerLayout(context)
        this@NativeVideoAsset.nativeVideoAssetListener = videoAssetListener
        listener = assetListener
        // The media player is created lazily, only when playback is requested.
        val playCallback = object : PlayCallback {
            override fun onPlayRequested() {
                mNativeVideoWrapper?.videoView?.initMediaPlayer()
            }
        }
        vastXml?.let {
            LogConfig.logger.logWithThrowable(NativeAdRenderer.TAG, "VAST Parsing")
            vastProcessor.processVast(it, object : VastProcessorListener {
                override fun onVastResult(
                    success: Boolean,
                    vastResponse: VastResponse?,
                    vastError: String?
                ) {
                    if (success) {
                        videoDescriptor = vastResponse
                        // A null response despite success leaves the video unloaded and reports
                        // nothing.
                        videoDescriptor?.let {
                            initInfo()
                            mNativeVideoWrapper?.videoView?.loadVideo(
                                this@NativeVideoAsset,
                                playCallback,
                                assetListener
                            )
                        }
                    } else {
                        // On a parsing failure, the base listener gets the parser's error text or
                        // a generic message.
                        listener?.onDropped(vastError ?: "Undefined Error")
                    }
                }
            })
        } ?: listener?.onDropped("MES-101,InvalidAssetUrl- $assetName")
    }

    /**
     * These lifecycle callbacks do nothing for video; pause and resume handling lives above.
     */
    override fun onActivityDestroyed(context: Context) = Unit
    override fun onActivityStarted(context: Context) = Unit
    override fun onActivityStopped(context: Context) = Unit
    override fun recordImpression(view: View?) {
        // "Impression" is capitalised, unlike the other tracker types; its trackers fire before
        // the base class records the impression.
        if (containsTrackersOfType("Impression")) {
            invokeTrackersOfType("Impression", hashMapOf())
        }
        super.recordImpression(view)
    }
}
