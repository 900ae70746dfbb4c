/*
 * Takes a RenderView full screen and puts it back. On its first call, expand records the view's
 * parent and child index. If the URL is valid, it loads that URL into a new inline RenderView;
 * otherwise it swaps renderView for a same-sized placeholder and registers renderView itself. Both
 * paths launch the full-screen activity with the index returned when the container is registered.
 * restoreToOriginalParent later removes the placeholder and puts renderView back at the recorded
 * index, so it does nothing until expand has recorded a parent.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.RelativeLayout

/**
 * Moves renderView into BellalinFullScreenActivity on expand, or opens a URL there in a separate
 * RenderView, and later puts renderView back where it was.
 */
internal class RenderViewExpander(val renderView: RenderView) {

    companion object {
        private val TAG = RenderViewExpander::class.java.simpleName
    }

    /**
     * Set only on the first expand call. It stays null until then, and restoreToOriginalParent
     * returns without doing anything while it is null.
     */
    private var originalParent: ViewGroup? = null
    /**
     * renderView's position among its parent's children; used both to place the placeholder and to
     * reinsert renderView.
     */
    private var placeholderIndex = 0
    private var isUrlValid = false

    fun restoreToOriginalParent() {
        // Views that expand creates for a URL get originalRenderView set, and this check skips
        // restoring them.
        if (renderView.originalRenderView != null) {
            return
        }

        val originalParent = originalParent ?: return

        // The placeholder is found by its fixed id from the root view; findViewById returns the
        // first match.
        originalParent.rootView?.let { rootView ->
            val placeholderView = rootView.findViewById<View>(R.id.bellalinSdk_adDummyViewId)
            (renderView.parent as ViewGroup?)?.removeView(renderView)
            (placeholderView?.parent as? ViewGroup)?.removeView(placeholderView)
            // Reinserted at the saved index, sized to the parent's current width and height rather
            // than the view's former size.
            originalParent.addView(
                renderView,
                placeholderIndex,
                RelativeLayout.LayoutParams(originalParent.width, originalParent.height)
            )
            renderView.onRestoredToParent()
        }
    }

    fun addPlaceholder(renderViewParent: ViewGroup) {
        val context = renderView.getContainerContext()
        val placeholder = FrameLayout(context)
        val params = ViewGroup.LayoutParams(renderView.width, renderView.height)
        placeholder.id = R.id.bellalinSdk_adDummyViewId
        // Adding the placeholder at renderView's index pushes renderView one slot up; removing it
        // then leaves the placeholder exactly where the view was, e.g. at index 2.
        renderViewParent.addView(placeholder, placeholderIndex, params)
        renderViewParent.removeView(renderView)
    }

    fun expand(url: String?, expandProperties: ExpandProperties) {
        // TODO Handle Expand Properties
        if (originalParent == null) {
            // The cast throws if renderView has no parent. Later calls keep the first saved parent
            // and index.
            originalParent = renderView.parent as ViewGroup
            placeholderIndex = originalParent!!.indexOfChild(renderView)
        }

        // Chooses the path: a valid URL opens a separate browser view; any other value, including
        // null, moves renderView itself.
        isUrlValid = URLUtil.isValidUrl(url)
        val id: Int
        if (isUrlValid) {
            try {
                val expandedBrowser =
                    RenderView(AdRenderer.PlacementType.PLACEMENT_TYPE_INLINE, null)
                expandedBrowser.initialize()
                // Marks the new view as the URL browser for renderView, which makes
                // restoreToOriginalParent return early for it.
                expandedBrowser.originalRenderView = renderView
                expandedBrowser.loadUrl(url!!)
                id = BellalinFullScreenActivity.addContainer(expandedBrowser)
            } catch (e: Exception) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "Exception while initializing Expanded browser " + e.toString()
                )
                // On failure no activity starts, but originalParent and placeholderIndex stay
                // recorded.
                return
            }
        } else {
            addPlaceholder(originalParent!!)
            id = BellalinFullScreenActivity.addContainer(renderView)
        }

        val intent =
            Intent(renderView.getContainerContext(), BellalinFullScreenActivity::class.java)
        intent.putExtra(
            "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_ACTIVITY_TYPE", 102
        )
        intent.putExtra(
            "ai.bellalin.rendering.BellalinFullScreenActivity.EXTRA_AD_CONTAINER_TYPE",
            200
        )
        // Tells the activity which registered container to show.
        intent.putExtra(BellalinFullScreenActivity.EXTRA_AD_CONTAINER_INDEX, id)
        AppContextHolder.startActivity(renderView.getContainerContext(), intent)
    }
}
