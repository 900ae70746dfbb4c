package ai.bellalin.rendering

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

/**
 * Inline container. The loaded renderer view is added as a child that fills this layout.
 */
class AdContainerView(context: Context) : RelativeLayout(context) {
    val renderingManager: RenderingManager
    private var listener: AdEventAdapter<AdContainerView>? = null

    /**
     * Must stay above init for the same reason: initializers run in order, and RenderingManager
     * needs a non-null callback.
     */
    private val renderingCallback: RenderingManager.RendererListener =
        object : RenderingManager.RendererListener {
            override fun onAdLoadSucceeded() {
                // The view is attached before the listener hears of success, so it is already in
                // the hierarchy. The cast throws for a non-RenderView renderer.
                addAdView(renderingManager.adRenderer as RenderView)
                listener?.onAdLoadSucceeded(this@AdContainerView)
            }

            override fun onAdImpression() {
                listener?.onAdImpressed(this@AdContainerView)
            }

            override fun onAdLoadFailed(errorReason: String) {
                listener?.onAdLoadFailed(this@AdContainerView, errorReason)
            }

            override fun onAdDisplayed() {
                //not applixable of ineline ad
            }

            override fun onAdDisplayFailed() {
                //not applicable for inline ad
            }

            override fun onAdExpanded() {
                listener?.onAdExpanded(this@AdContainerView)
            }

            override fun onAdCollapsed() {
                listener?.onAdCollapsed(this@AdContainerView)
            }

            override fun onAdClicked() {
                listener?.onAdClicked(this@AdContainerView, emptyMap())
            }

            override fun onAdUserLeftApplication() {
                listener?.onUserLeftApplication(this@AdContainerView)
            }

            override fun onAdDismissed() {
                //not applicable in inline ad
            }

            override fun onUserRewarded(rewards: Map<Any, Any>?) {
                //not applicable for inline ad
            }
            override fun onQuartileEvent(q: VideoView.QuartileEvent) {
                // Nothing to do here
            }
        }

    init {
        renderingManager = RenderingManager(context, renderingCallback)
    }

    protected fun onContainerReset() {
        // No state to reset
    }

    fun destroy() {
        // Cleared first so events raised during teardown are dropped.
        listener = null
        renderingManager.adRenderer?.destroy()
        renderingManager.release()
    }

    /**
     * Always uses the inline placement type.
     */
    fun renderAd(
        adFormat: Int, adResponse: Any
    ) {
        renderingManager.renderAd(
            adFormat, AdRenderer.PlacementType.PLACEMENT_TYPE_INLINE, adResponse
        )
    }

    fun getListener(): AdEventAdapter<AdContainerView>? = listener

    fun setListener(listener: AdEventAdapter<AdContainerView>?) {
        this.listener = listener
    }

    fun addAdView(view: View) {
        // MATCH_PARENT both ways, so the ad takes the container's full size.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(view, layoutParams)
    }
}
