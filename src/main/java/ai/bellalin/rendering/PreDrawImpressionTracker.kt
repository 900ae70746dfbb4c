/*
 * Viewability tracker driven by drawing rather than a timer: it runs checkVisibility from an
 * OnPreDrawListener on the activity's decor view before each frame. init creates and attaches the
 * listener only if the view tree observer is alive. stop, pause and resume detach or re-attach it
 * around the base class's own handling. The polling interval still comes from the native-ad
 * impression config.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.LogConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.AdType
import ai.bellalin.prime.PrimeModule
import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

internal class PreDrawImpressionTracker(
    visibilityChecker: ViewabilityTracker.ViewabilityCheck,
    activity: Activity,
    impressionType: Byte
) : ViewabilityTracker(visibilityChecker, impressionType) {

    private var viewRef: WeakReference<View>
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var impressionConfig: RenderConfig.ImpressionViewability

    override fun getPollingInterval(): Int {
        return impressionConfig.getDisplayConfig().pollingInterval.toInt()
    }

    /**
     * Empty because checks come from the pre-draw listener, not from polling.
     */
    override fun onPoll() {
    }

    override fun stop() {
        removePreDrawListener()
        super.stop()
    }

    override fun pause() {
        // The listener is detached and the base pause runs only when active is false.
        if (!active) {
            removePreDrawListener()
            super.pause()
        }
    }

    override fun resume() {
        // The same listener is re-attached and the base resume runs only when active is true.
        if (active) {
            addPreDrawListener()
            super.resume()
        }
    }

    private fun addPreDrawListener() {
        // Skipped once the decor view has been garbage collected.
        val view: View = viewRef.get() ?: return
        val viewTreeObserver = view.viewTreeObserver
        if (!viewTreeObserver.isAlive) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "Visibility Tracker was unable to track views because the root view tree observer was not alive"
            )
            return
        }
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    private fun removePreDrawListener() {
        val view: View = viewRef.get() ?: return
        val viewTreeObserver = view.viewTreeObserver
        // ViewTreeObserver throws when used after it is no longer alive, so only a live observer
        // is touched.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        }
    }

    companion object {
        private val TAG = PreDrawImpressionTracker::class.java.simpleName
    }

    init {
        val decorView = activity.window.decorView
        impressionConfig =
            (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig).getImpressionViewabilityConfig(
                AdType.NATIVE
            )
        // A weak reference, so the tracker does not keep the activity's window alive.
        viewRef = WeakReference(decorView)

        val viewTreeObserver = decorView.viewTreeObserver
        if (!viewTreeObserver.isAlive) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "Visibility Tracker was unable to track views because the root view tree observer was not alive"
            )
        } else {
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                checkVisibility()
                // Returning true lets the frame draw; the check only observes.
                true
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
    }
}
