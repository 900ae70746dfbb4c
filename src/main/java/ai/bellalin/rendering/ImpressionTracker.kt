/*
 * Records an impression for a view once it has stayed visible, as reported by a
 * ViewabilityTracker, for at least its minimum time. trackView stores a TrackedView per view and
 * registers the view with the tracker. The visibility listener moves views that become visible
 * into pollingViews with a fresh start time, drops those that become invisible, then schedules a
 * poll. The ImpressionPoller runs on the handler after pollingInterval, fires onImpression for
 * each polling view whose time has elapsed, untracks it, and posts again while views remain
 * polling.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.AdType
import ai.bellalin.prime.PrimeModule
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * `ImpressionTracker` is a class responsible for tracking view impressions and notifying listeners accordingly.
 *
 * @param impressionListener A listener to notify when impressions are recorded.*/
class ImpressionTracker(
    private val trackedViews: MutableMap<View, TrackedView>,
    private val pollingViews: MutableMap<View, TrackedView>,
    visibilityTracker: ViewabilityTracker,
    private val handler: Handler,
    impressionListener: ImpressionListener
) {

    /**
     * Keys are held weakly, so a garbage-collected view drops out of both maps; polls run on the
     * main looper.
     */
    constructor(visibilityTracker: ViewabilityTracker, listener: ImpressionListener) : this(
        WeakHashMap(),
        WeakHashMap(),
        visibilityTracker,
        Handler(Looper.getMainLooper()),
        listener
    )

    private val visibilityTracker: ViewabilityTracker? = visibilityTracker

    /**
     * Read once at construction from the native display config and used as the delay of every poll
     * post.
     */
    private var pollingInterval = (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig)
        .getImpressionViewabilityConfig(AdType.NATIVE).getDisplayConfig().pollingInterval

    private var visibilityListener: ViewabilityTracker.VisibilityListener? = object : ViewabilityTracker.VisibilityListener {
        override fun onVisibilityChanged(visibleViews: List<View>, invisibleViews: List<View>) {
            // Add newly visible views to polling
            for (view in visibleViews) {
                // A view the tracker still reports but this class no longer tracks is unregistered
                // from the tracker so it stops being reported.
                val trackedView = trackedViews[view] ?: run {
                    untrackView(view)
                    continue
                }
                // A view already polling under the same token keeps its original start time, so
                // repeated visible reports do not restart the count.
                val alreadyPolling = pollingViews[view]?.token == trackedView.token
                if (alreadyPolling) {
                    continue
                }
                // Always re-mark the start time for a newly visible view
                trackedView.markStartTime()
                pollingViews[view] = trackedView
            }

            // Remove invisible views from polling
            for (view in invisibleViews) {
                // Leaving view discards progress; on becoming visible again the view is re-added
                // with a new start time.
                pollingViews.remove(view)
            }

            schedulePoll()
        }
    }

    init {
        visibilityTracker?.addListener(visibilityListener!!)
    }

    private val listener: ImpressionListener? = impressionListener

    /**
     * Tracks a view for impression .
     * @param view The view to track.
     * @param token The tracking token associated with the view.
     */
    fun trackView(view: View, token: Any, minPercentageViewed: Int, minTimeViewed: Int) {
        // Re-tracking the same view with the same token keeps the running timer; a new token
        // replaces the old entry and starts over.
        if (trackedViews[view]?.token == token) {
            return
        }

        // Remove the existing tracked impression for this view
        untrackView(view)
        val trackedView = TrackedView(token, minPercentageViewed, minTimeViewed)
        trackedViews[view] = trackedView
        visibilityTracker?.trackView(view, token, trackedView.minPercentageViewed)
    }

    fun untrackView(view: View) {
        trackedViews.remove(view)
        pollingViews.remove(view)
        visibilityTracker?.untrackView(view)
    }

    /**
     * Only the first view found with this token is untracked.
     */
    fun untrackToken(token: Any) {
        trackedViews.entries.find { it.value.token == token }
            ?.key?.let {
                untrackView(it)
            }
    }

    fun clearAll() {

        trackedViews.clear()
        pollingViews.clear()
        visibilityTracker?.stopTracking()
        // Only pending messages whose what is 0 are removed here, whereas destroy removes every
        // callback and message on the handler.
        handler.removeMessages(0)
    }

    fun reset() {
        clearAll()
        visibilityTracker?.release()
        visibilityListener = null
    }

    fun hasViews(): Boolean {
        return trackedViews.isNotEmpty()
    }

    /**
     * Registers all tracked views with the visibility tracker again and starts polling.**/
    fun checkVisibility() {
        // Re-registers every stored view with its token and threshold, for example after destroy
        // stopped the tracker, then schedules a poll and asks the tracker to flush.
        for ((view, trackedView) in trackedViews) {
            visibilityTracker?.trackView(view, trackedView.token, trackedView.minPercentageViewed)
        }

        schedulePoll()
        visibilityTracker?.flush()
    }

    fun schedulePoll() {
        // Keeps at most one poll pending: while a message with what 0 is queued, further calls
        // post nothing.
        if (handler.hasMessages(0)) {
            return
        }

        handler.postDelayed(pollingRunnable, pollingInterval)
    }

    /**
     * Unlike clearAll, trackedViews is kept, so a later checkVisibility can re-register those
     * views.
     */
    fun destroy() {
        visibilityTracker?.stopTracking()
        handler.removeCallbacksAndMessages(null)
        pollingViews.clear()
    }

    interface ImpressionListener {
        fun onImpression(view: View?, token: Any?)
    }

    class TrackedView(var token: Any, var minPercentageViewed: Int, var minTimeViewed: Int) {
        /**
         * Long.MAX_VALUE makes uptime minus startTime negative, so hasBeenViewedFor stays false
         * until markStartTime runs.
         */
        var startTime = Long.MAX_VALUE

        fun markStartTime() {
            startTime = SystemClock.uptimeMillis()
        }
    }

    companion object ViewabilityUtil {
        private val TAG = ImpressionTracker::class.simpleName!!
        fun hasBeenViewedFor(viewStartTimeMilli: Long,  impressionMinTimeViewed: Int): Boolean {
            // Example: start 10000 and minimum 1000; at uptime 10800 the difference 800 fails, at
            // 11000 it passes.
            return SystemClock.uptimeMillis() - viewStartTimeMilli >= impressionMinTimeViewed
        }

        class ImpressionPoller(impressionTracker: ImpressionTracker?) : Runnable {

            private val pendingViews = mutableListOf<View>()
            /**
             * Weak, so a poll still queued on the handler does not keep the tracker reachable; run
             * exits once it is collected.
             */
            private val weakReference = WeakReference(impressionTracker)

            override fun run() {
                val impressionTracker = weakReference.get() ?: return

                for ((view, trackedView) in impressionTracker.pollingViews) {
                    if (hasBeenViewedFor(trackedView.startTime, trackedView.minTimeViewed) && weakReference.get() != null) {
                        impressionTracker.listener?.onImpression(view, trackedView.token)
                        pendingViews.add(view)
                    }
                }

                // Untracking after the loop avoids removing from pollingViews while iterating it,
                // and gives each view at most one impression until it is tracked again.
                for (view in pendingViews) {
                    impressionTracker.untrackView(view)
                }
                pendingViews.clear()

                // Polling stops when no view is visible; the visibility listener schedules it
                // again later.
                if (impressionTracker.pollingViews.isNotEmpty()) {
                    impressionTracker.schedulePoll()
                }
            }

        }
    }

    private val pollingRunnable = ViewabilityUtil.ImpressionPoller(this)



}
