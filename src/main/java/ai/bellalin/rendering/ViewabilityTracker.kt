/*
 * Collects views to watch and decides on the main thread which of them meet their viewable
 * threshold. trackView stores the view and starts polling; a subclass's onPoll or a
 * checkVisibility call then schedules runCheck. runCheck asks the ViewabilityCheck about every
 * view and gives each listener the full visible and invisible lists. All timing goes through one
 * main-looper Handler, so stop and stopTracking cancel both polling and a pending check, while
 * pause only stops polling. The fields have no locking, so calls belong on the main thread.
 */
package ai.bellalin.rendering

import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.WeakHashMap

/**
 * Base of the visibility trackers. It keeps the tracked views with their token and threshold, asks
 * the ViewabilityCheck which of them are viewable and tells the listeners. Subclasses decide when
 * a check runs: on each poll (onPoll, every getPollingInterval ms while active) or before a draw.
 */
abstract class ViewabilityTracker(
    private val viewabilityCheck: ViewabilityCheck,
    /**
     * The kind of tracker, e.g. NativeAdTracker.TYPE_ACTIVITY.
     */
    protected val impressionType: Byte
) {
    /**
     * Weak keys, so a tracked view can be collected without an untrackView.
     */
    private val trackedViews = WeakHashMap<View, TrackedView>()
    private val listeners = ArrayList<VisibilityListener>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from checkVisibility until the posted check runs or is cancelled, so repeated calls
     * queue only one check.
     */
    private var checkScheduled = false

    /**
     * True while polling runs, from the first trackView until pause, stop or stopTracking.
     */
    protected var active = false

    private val pollRunnable = object : Runnable {
        override fun run() {
            onPoll()
            // active is read after onPoll, so a pause or stop made during onPoll ends the loop.
            if (active) handler.postDelayed(this, getPollingInterval().toLong())
        }
    }

    private val checkRunnable = Runnable {
        checkScheduled = false
        runCheck()
    }

    abstract fun getPollingInterval(): Int

    abstract fun onPoll()

    open fun stop() {
        active = false
        // Removes every callback, including a pending check, unlike pause.
        handler.removeCallbacksAndMessages(null)
        checkScheduled = false
    }

    open fun pause() {
        active = false
        // A check that is already posted still runs after pause.
        handler.removeCallbacks(pollRunnable)
    }

    open fun resume() {
        startPolling()
    }

    private fun startPolling() {
        // Does nothing while polling runs or when no views are tracked, so resume before any
        // trackView starts nothing, and repeated trackView calls never post a second poll loop.
        if (!active && trackedViews.isNotEmpty()) {
            active = true
            // The first poll comes one interval after the start; the checkVisibility in trackView
            // covers the first check.
            handler.postDelayed(pollRunnable, getPollingInterval().toLong())
        }
    }

    fun addListener(listener: VisibilityListener) {
        // Duplicates are not filtered, so a listener added twice is told twice.
        listeners.add(listener)
    }

    /**
     * Tracks view with token against minPercentageViewed, replacing an earlier entry for the view,
     * and starts polling if it is not running.
     */
    fun trackView(view: View, token: Any, minPercentageViewed: Int) {
        trackedViews[view] = TrackedView(token, minPercentageViewed)
        startPolling()
        checkVisibility()
    }

    fun untrackView(view: View) {
        // Polling keeps running after the last view is removed; stopTracking or stop ends it.
        trackedViews.remove(view)
    }

    /**
     * Schedules one check on the main thread; calls made before it runs share it.
     */
    fun checkVisibility() {
        if (checkScheduled) return
        checkScheduled = true
        handler.post(checkRunnable)
    }

    /**
     * Runs a pending or new check now.
     */
    fun flush() {
        // Cancelling the posted check first stops a flush from being followed by a second,
        // identical check.
        handler.removeCallbacks(checkRunnable)
        checkScheduled = false
        runCheck()
    }

    fun stopTracking() {
        trackedViews.clear()
        active = false
        handler.removeCallbacksAndMessages(null)
        checkScheduled = false
    }

    fun release() {
        stopTracking()
        listeners.clear()
        // Calling stop lets a subclass's override of stop run on release too.
        stop()
    }

    private fun runCheck() {
        val visibleViews = ArrayList<View>()
        val invisibleViews = ArrayList<View>()
        // Iterating the WeakHashMap yields only views still alive, so a collected view drops out
        // of both lists.
        for ((view, trackedView) in trackedViews) {
            // Both tests must pass, and && skips isViewable when the view is not visible in its
            // root.
            val viewable = viewabilityCheck.isAdVisibleInRoot(view.rootView, view, trackedView.minPercentageViewed) &&
                    viewabilityCheck.isViewable(view, trackedView.minPercentageViewed, trackedView.token)
            // Every tracked view lands in exactly one list, so listeners get the full state on
            // each check, not only what changed.
            if (viewable) visibleViews.add(view) else invisibleViews.add(view)
        }
        // A copy, as a listener may add or remove listeners while being told.
        for (listener in ArrayList(listeners)) {
            listener.onVisibilityChanged(visibleViews, invisibleViews)
        }
    }

    /**
     * token is passed unchanged to isViewable.
     */
    private class TrackedView(val token: Any, val minPercentageViewed: Int)

    interface ViewabilityCheck {
        fun isViewable(view: View?, minPercentageViewed: Int, token: Any?): Boolean

        fun isAdVisibleInRoot(rootView: View, adView: View, minPercentageViewed: Int): Boolean
    }

    interface VisibilityListener {
        fun onVisibilityChanged(visibleViews: List<View>, invisibleViews: List<View>)
    }
}
