/*
 * Hosts a RenderView in its own activity through a static registry. The caller registers the
 * renderer with addContainer or getContainerIndex, then starts the activity with that index as an
 * extra. onCreate looks the renderer up, moves it into a new root layout and tells its owner the
 * screen opened. onDestroy undoes each step and removes the registration.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.app.Activity
import android.content.MutableContextWrapper
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton

/**
 * Shows one registered RenderView full screen: an interstitial, an expanded ad, or the browser an
 * expand opened. Back or the close button finishes it; the renderer then hears onClosed.
 */
class BellalinFullScreenActivity : Activity() {

    companion object {
        private val TAG = BellalinFullScreenActivity::class.java.simpleName
        private const val EXTRA_PREFIX = "ai.bellalin.rendering.BellalinFullScreenActivity."
        const val EXTRA_AD_CONTAINER_INDEX = EXTRA_PREFIX + "EXTRA_AD_CONTAINER_INDEX"
        const val EXTRA_AD_ACTIVITY_IS_FULL_SCREEN = EXTRA_PREFIX + "EXTRA_AD_ACTIVITY_IS_FULL_SCREEN"

        /**
         * Static, so a renderer stays referenced from its registration until the activity that
         * shows it is destroyed.
         */
        private val containers = SparseArray<RenderView>()
        /**
         * Indices only grow and are never reused, so two registrations get 0 and 1.
         */
        private var nextIndex = 0

        /**
         * Registers the renderer for the next activity start and returns its index.
         */
        @JvmStatic
        fun addContainer(renderer: RenderView): Int {
            val index = nextIndex++
            containers.put(index, renderer)
            return index
        }

        /**
         * The renderer's index, registering it first if it has none.
         */
        @JvmStatic
        fun getContainerIndex(renderer: RenderView): Int {
            // indexOfValue compares by reference and returns a position, which keyAt turns into
            // the key: keys 3 and 7 with the renderer under 7 give position 1, then index 7.
            val index = containers.indexOfValue(renderer)
            return if (index >= 0) containers.keyAt(index) else addContainer(renderer)
        }
    }

    private var containerIndex = -1
    private var renderer: RenderView? = null

    /**
     * The renderer whose events this screen reports: the inline ad for a browser it expanded into,
     * else the shown renderer itself.
     */
    private val owner: RenderView?
        get() = renderer?.let { it.originalRenderView ?: it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, and since indices start at 0 the lookup finds nothing and the
        // activity finishes.
        containerIndex = intent.getIntExtra(EXTRA_AD_CONTAINER_INDEX, -1)
        val renderer = containers.get(containerIndex)
        if (renderer == null) {
            LogConfig.logger.logWithThrowable(TAG, "No renderer registered at index $containerIndex")
            finish()
            return
        }
        this.renderer = renderer
        if (intent.getBooleanExtra(EXTRA_AD_ACTIVITY_IS_FULL_SCREEN, false)) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // The renderer is detached from its current parent, since a view can have only one. Its
        // base context becomes this activity while shown, and onDestroy sets it back to the
        // application context.
        val root = FrameLayout(this)
        (renderer.parent as? ViewGroup)?.removeView(renderer)
        (renderer.getContainerContext() as? MutableContextWrapper)?.baseContext = this
        root.addView(
            renderer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // owner can't be null here because renderer was just set. A null useCustomClose counts as
        // not custom, so the close button is added.
        val owner = owner!!
        // The ad draws its own close control when it asked for a custom close.
        if (owner.mExpandProperties.useCustomClose != true) {
            val closeButton = ImageButton(this)
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            closeButton.setBackgroundColor(0)
            closeButton.setOnClickListener { finish() }
            root.addView(
                closeButton,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                )
            )
        }
        setContentView(root)

        // The owner, rather than a browser renderer, gets the host activity and applies its
        // orientation before onOpened fires.
        owner.mHostActivity = this
        owner.setOrientationProperties(owner.mOrientationProperties)
        owner.fullScreenEventsListener?.onOpened()
    }

    override fun onDestroy() {
        // renderer is null when onCreate finished early, and then nothing is undone.
        renderer?.let { renderer ->
            val owner = owner!!
            // Freeing the index drops the static reference, so the renderer can't be shown again
            // under the same index.
            containers.remove(containerIndex)
            (renderer.parent as? ViewGroup)?.removeView(renderer)
            (renderer.getContainerContext() as? MutableContextWrapper)?.baseContext = applicationContext
            owner.mHostActivity = null
            // onClosed gets the renderer that was shown, which may be the browser rather than the
            // owner.
            owner.fullScreenEventsListener?.onClosed(renderer)
            // A browser opened by expand lives only as long as this screen.
            if (renderer !== owner) {
                renderer.destroy()
            }
        }
        renderer = null
        super.onDestroy()
    }
}
