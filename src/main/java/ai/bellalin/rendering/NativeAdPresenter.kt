/*
 * Wraps a RenderingManager for inline native ads and passes container attachment, markup loading,
 * binding and teardown straight to it. Renderer callbacks come back through the nested
 * AdListenerBridge, which adds this presenter to each event it forwards to the adapter listener.
 * Property initializers run in declaration order, so the bridge exists before the renderer that
 * takes it is built. The video listener is set on the renderer during construction.
 */
package ai.bellalin.rendering

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import android.content.Context

class NativeAdPresenter(context: Context, nativeAdapterListener: AdEventAdapter<NativeAdPresenter>, nativeVideoPlaybackListener: VideoStateListener) {

    /**
     * Exposed as a plain Java field and built with this presenter while construction is still
     * under way.
     */
    @JvmField
    val adapterListener = AdListenerBridge(nativeAdapterListener, this)

    /**
     * Mutable, so each method below acts on whatever renderer is assigned when it is called.
     */
    @JvmField
    var renderer = RenderingManager(context, adapterListener)

    init {
        renderer.setVideoListener(nativeVideoPlaybackListener)
    }

    fun destroy() {
        renderer.destroy()
    }

    fun attachContainer(nativeAdContainer: BellalinNativeAdContainer) {
        renderer.render(nativeAdContainer)
    }

    fun loadMarkup(markupType: Int, adResponse: Any) {
        // The placement type is always inline, and the markup type and response are passed on
        // unchanged.
        renderer.renderAd(markupType, AdRenderer.PlacementType.PLACEMENT_TYPE_INLINE, adResponse)
    }

    fun bindAd(nativeAdContainer: BellalinNativeAdContainer) {
        // Binding goes through the renderer's recycle path with the given container, not render.
        renderer.recycle(nativeAdContainer);
    }

    /**
     * Forwards only load, click, impression, leave-application, quartile and load-failure events
     * to the adapter. Start, end, display, expand, collapse, dismiss and reward events are
     * dropped.
     */
    class AdListenerBridge(private val adEventAdapter: AdEventAdapter<NativeAdPresenter>, private val presenter: NativeAdPresenter) :
        RenderingManager.RendererListener {
        override fun onAdStarted() {}

        override fun onAdEnded() {}

        override fun onAdLoadSucceeded() {
            adEventAdapter.onAdLoadSucceeded(presenter)
        }

        override fun onAdClicked() {
            // Each click is reported with a new, empty map.
            adEventAdapter.onAdClicked(presenter, HashMap())
        }

        override fun onAdCollapsed() {}

        override fun onAdDisplayed() {}

        override fun onAdDisplayFailed() {}

        override fun onAdDismissed() {}

        override fun onAdExpanded() {}

        override fun onAdImpression() {
            adEventAdapter.onAdImpressed(presenter)
        }

        override fun onAdUserLeftApplication() {
            adEventAdapter.onUserLeftApplication(presenter)
        }

        override fun onQuartileEvent(q: VideoView.QuartileEvent) {
            adEventAdapter.onVideoQuartileCompleted(presenter, q)
        }

        override fun onAdLoadFailed(errorReason: String) {
            adEventAdapter.onAdLoadFailed(presenter, errorReason)
        }

        override fun onUserRewarded(rewards: Map<Any, Any>?) {}
    }

}
