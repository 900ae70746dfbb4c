/*
 * Turns one ad response into a rendered ad and passes its events on. renderAd picks an HTML or
 * native renderer by markup type, and both renderers send their events to one shared
 * AdEventListener. That listener forwards each event to the current RendererListener, sometimes
 * under a different name. The listener, video listener and renderers sit in mutable fields so that
 * release can drop them all, after which every forwarded event meets a null listener and is lost.
 * setVideoListener must come before renderAd, and render and recycle act only once native markup
 * has been loaded.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import android.content.Context
import org.json.JSONObject

/**
 * Picks the renderer by markup type: HTML goes to a BellalinRenderer (a RenderView), native JSON
 * to a NativeAdRenderer. Either renderer's events reach the listener as RendererListener events.
 */
class RenderingManager(context: Context, listener: RendererListener) {

    /**
     * Events of one rendered ad, reported to the container that asked for it.
     */
    interface RendererListener {
        fun onAdLoadSucceeded()
        fun onAdLoadFailed(errorReason: String)
        fun onAdImpression()
        fun onAdDisplayed()
        fun onAdDisplayFailed()
        fun onAdExpanded()
        fun onAdCollapsed()
        fun onAdClicked()
        fun onAdUserLeftApplication()
        fun onAdDismissed()
        fun onUserRewarded(rewards: Map<Any, Any>?)
        fun onQuartileEvent(q: VideoView.QuartileEvent)

        /**
         * Video start; only native video reports it.
         */
        fun onAdStarted() {}

        /**
         * Video end; only native video reports it.
         */
        fun onAdEnded() {}
    }

    private val context: Context = context
    /**
     * Nullable so that release can stop delivery; each forwarding call reads it at the moment of
     * the event.
     */
    private var listener: RendererListener? = listener
    /**
     * Read only when a native renderer is built, so changing it later does not reach an existing
     * renderer.
     */
    private var videoListener: VideoStateListener? = null
    /**
     * Held so that destroy can reach the renderer; adRenderer holds its view.
     */
    private var htmlRenderer: BellalinRenderer? = null
    /**
     * Target of render and recycle, which do nothing while it is null, e.g. after HTML markup or
     * after release.
     */
    private var nativeRenderer: NativeAdRenderer? = null

    /**
     * The HTML renderer's view once renderAd has built it; null for native markup.
     */
    var adRenderer: AdRenderer? = null
        private set

    /**
     * Renderer events as RendererListener events. A renderer "loaded" event means a click-through
     * URL was opened outside the app.
     */
    private val adEventListener = object : AdEventListener {
        override fun onVideoQuartile(q: VideoView.QuartileEvent) {
            this@RenderingManager.listener?.onQuartileEvent(q)
        }

        override fun onAdLoadFailed(errorReason: String) {
            this@RenderingManager.listener?.onAdLoadFailed(errorReason)
        }

        override fun onAdLoaded() {
            this@RenderingManager.listener?.onAdUserLeftApplication()
        }

        // The renderer's rendered event, not its loaded event, is what counts as a successful
        // load.
        override fun onAdRendered() {
            this@RenderingManager.listener?.onAdLoadSucceeded()
        }

        override fun onAdCompleted() {
            // The ad reports completion when its rewards are unlocked; it passes no reward map.
            this@RenderingManager.listener?.onUserRewarded(null)
        }

        // A skip reaches the listener as the end of the ad.
        override fun onAdSkipped() {
            this@RenderingManager.listener?.onAdEnded()
        }

        override fun onAdClicked() {
            this@RenderingManager.listener?.onAdClicked()
        }

        override fun onAdCollapsed() {
            this@RenderingManager.listener?.onAdCollapsed()
        }

        override fun onAdDismissed() {
            this@RenderingManager.listener?.onAdDismissed()
        }

        override fun onAdDisplayFailed() {
            this@RenderingManager.listener?.onAdDisplayFailed()
        }

        override fun onAdDisplayed() {
            this@RenderingManager.listener?.onAdDisplayed()
        }

        override fun onAdExpanded() {
            this@RenderingManager.listener?.onAdExpanded()
        }

        override fun onAdImpression() {
            this@RenderingManager.listener?.onAdImpression()
        }
    }

    /**
     * HTML markup is loaded into a new RenderView; native markup (a JSONObject or its text) is
     * parsed by a new NativeAdRenderer. Any other markup type fails the load.
     */
    fun renderAd(markupType: Int, placementType: AdRenderer.PlacementType, adResponse: Any) {
        // Any exception from building or loading a renderer ends as onAdLoadFailed, so renderAd
        // itself does not throw.
        try {
            when (markupType) {
                // A second renderAd overwrites the fields; the earlier renderer is not destroyed
                // here.
                MARKUP_TYPE_HTML -> {
                    val renderer = BellalinRenderer(placementType, adEventListener)
                    // Both fields are set before loadAd, so if loadAd throws they still hold this
                    // renderer and destroy can reach it.
                    htmlRenderer = renderer
                    adRenderer = renderer.getRenderer()
                    renderer.loadAd(adResponse)
                }

                MARKUP_TYPE_NATIVE -> {
                    // A JSONObject is used as is; anything else is turned into text and parsed,
                    // and text that is not a JSON object throws into the catch below.
                    val json = adResponse as? JSONObject ?: JSONObject(adResponse.toString())
                    // videoListener is read here, which is why it must be set before renderAd.
                    val renderer = NativeAdRenderer(context, json, adEventListener, videoListener)
                    nativeRenderer = renderer
                    renderer.loadResponse()
                }

                else -> listener?.onAdLoadFailed("Unsupported markup type: $markupType")
            }
        } catch (e: Exception) {
            // e.message can be null, which gives the reason "Failed to render ad: null".
            listener?.onAdLoadFailed("Failed to render ad: ${e.message}")
        }
    }

    /**
     * Video playback events of native video go to this listener; set it before renderAd.
     */
    fun setVideoListener(videoStateListener: VideoStateListener?) {
        videoListener = videoStateListener
    }

    /**
     * Binds the native ad to the container's views.
     */
    fun render(container: BellalinNativeAdContainer) {
        nativeRenderer?.render(container)
    }

    /**
     * Unbinds the native ad from the container; render can bind it again.
     */
    fun recycle(container: BellalinNativeAdContainer) {
        nativeRenderer?.recycle(container)
    }

    /**
     * Drops the renderers and the listener, so no later event is reported.
     */
    fun release() {
        // The renderers are only dropped, not destroyed; destroy is the path that cleans up the
        // HTML renderer.
        listener = null
        videoListener = null
        htmlRenderer = null
        nativeRenderer = null
        adRenderer = null
    }

    /**
     * Destroys the HTML renderer, then releases everything.
     */
    fun destroy() {
        // This must run before release, because release nulls htmlRenderer and the renderer could
        // no longer be reached.
        htmlRenderer?.destroy()
        release()
    }

    /**
     * Both values come from AdConstants, and renderAd accepts only these two.
     */
    companion object {
        /** Markup type of HTML (MRAID) creatives. */
        const val MARKUP_TYPE_HTML = AdConstants.MARKUP_TYPE_HTML

        /** Markup type of native JSON creatives. */
        const val MARKUP_TYPE_NATIVE = AdConstants.MARKUP_TYPE_NATIVE
    }
}
