/*
 * Wraps a RenderingManager for the full-screen placement: renderAd starts loading, and the
 * callback object receives renderer events and forwards most of them to the listener with this
 * controller as the source. A load success stores the renderer as the RenderView, which makes
 * isReady return true and lets launchActivity start BellalinFullScreenActivity from that view's
 * container context. destroy clears the listener, destroys the renderer, releases the manager and
 * drops the view, so isReady returns false afterwards. Expand, collapse and quartile events are
 * not forwarded.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.LogConfig
import android.content.Context
import android.content.Intent

/**
 * Drives a RenderingManager with the full-screen placement and relays its events to the listener.
 */
class FullScreenAdController(context: Context) {
    /**
     * Set once in init to the simple class name and used as the log tag in launchActivity.
     */
    private val tag: String
    /**
     * Null until a load succeeds and again after destroy; isReady and launchActivity both depend
     * on it.
     */
    private var renderView: RenderView? = null
    private var listener: AdEventAdapter<FullScreenAdController>? = null
    /**
     * Created in init with the callback below; destroy releases it, so it should not be reused
     * after that.
     */
    val renderingManager: RenderingManager

    /**
     * Must stay above init: property initializers run in declaration order, so moving it below
     * would pass null to RenderingManager.
     */
    private val callback: RenderingManager.RendererListener =
        object : RenderingManager.RendererListener {
            override fun onAdLoadSucceeded() {
                // Set only on load success, and isReady reads it. The cast throws if the renderer
                // is not a RenderView.
                this@FullScreenAdController.renderView =
                    renderingManager.adRenderer as RenderView
                listener?.onAdLoadSucceeded(this@FullScreenAdController)
            }

            override fun onAdImpression() {
                listener?.onAdImpressed(this@FullScreenAdController)
            }

            override fun onAdLoadFailed(errorReason: String) {
                listener?.onAdLoadFailed(this@FullScreenAdController, errorReason)
            }

            override fun onAdDisplayed() {
                listener?.onAdDisplayed(this@FullScreenAdController)
            }

            override fun onAdDisplayFailed() {
                listener?.onAdDisplayFailed(this@FullScreenAdController)
            }

            override fun onAdExpanded() {
                //not applicable for full screen ad
            }

            override fun onAdCollapsed() {
                //not applicable for full screen ad
            }

            override fun onAdClicked() {
                // Clicks are forwarded with an empty map, so the listener gets no click details
                // from here.
                listener?.onAdClicked(this@FullScreenAdController, emptyMap())
            }

            override fun onAdUserLeftApplication() {
                listener?.onUserLeftApplication(this@FullScreenAdController)
            }

            override fun onAdDismissed() {
                listener?.onAdDismissed(this@FullScreenAdController)
            }

            override fun onUserRewarded(rewards: Map<Any, Any>?) {
                // The rewards map may be null and is passed through unchanged.
                listener?.onUserRewarded(rewards, this@FullScreenAdController)
            }

            override fun onQuartileEvent(q: VideoView.QuartileEvent) {
                // Nothing to do here
            }
        }

    init {
        tag = FullScreenAdController::class.java.simpleName
        // Runs after tag and callback are both set, since the callback property is declared above
        // this block.
        renderingManager = RenderingManager(context, callback)
    }

    fun renderAd(
        adFormat: Int, adResponse: Any
    ) {
        // The outcome is not returned here; it arrives later through the callback as load success
        // or failure.
        renderingManager.renderAd(
            adFormat,
            AdRenderer.PlacementType.PLACEMENT_TYPE_FULLSCREEN,
            adResponse
        )
    }

    fun destroy() {
        // The listener is cleared first, so events raised while the renderer is being destroyed
        // reach nobody.
        listener = null
        renderingManager.adRenderer?.destroy()
        renderingManager.release()
        // Clearing the view makes isReady false and turns launchActivity into a no-op.
        renderView = null
    }

    fun isReady(): Boolean = renderView != null

    fun launchActivity() {
        // Does nothing unless a load has succeeded and destroy has not been called since.
        renderView?.let {
            LogConfig.logger.logWithThrowable(
                tag,
                "Launching Activity...")
            // The index is obtained from BellalinFullScreenActivity for this renderer and passed
            // along as an extra.
            val containerIndex = BellalinFullScreenActivity.getContainerIndex(it)
            val adActivityIntent = Intent(
                it.getContainerContext(),
                BellalinFullScreenActivity::class.java
            )
            adActivityIntent.putExtra(
                "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE", 102
            )
            adActivityIntent.putExtra(
                "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE",
                200
            )
            adActivityIntent.putExtra(
                BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, true
            )
            adActivityIntent.putExtra(
                BellalinFullScreenActivity.EXTRA_AD_CONTAINER_INDEX, containerIndex
            )
            AppContextHolder.startActivity(it.getContainerContext(), adActivityIntent)
        }
    }

    fun getListener(): AdEventAdapter<FullScreenAdController>? = listener

    fun setListener(listener: AdEventAdapter<FullScreenAdController>?) {
        this.listener = listener
    }
}
