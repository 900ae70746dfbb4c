package ai.bellalin.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Class to identify the events of app moving to background/foreground automatically
 */
object AppForegroundMonitor {
    private val TAG = AppForegroundMonitor::class.java.simpleName
    private const val MSG_BACKGROUND = 1001
    private const val MSG_FOREGROUND = 1002
    /**
     * Grace period: a stop counts as background only if no activity starts or resumes within 3000
     * ms.
     */
    private const val BACKGROUND_DELAY_MS = 3000
    /**
     * Null until the first addListener; the LinkedHashSet calls listeners in the order they were
     * added.
     */
    private var listeners: HashSet<FocusListener>? = null
    private var monitoringPaused = false

    /**
     * Pause monitoring Aapp foreground/background event
     */
    fun pauseMonitoring() {
        // While paused, handled messages are dropped, not queued, and FocusHandler's flag stays
        // unchanged, so a transition during the pause is never reported later.
        monitoringPaused = true
    }

    /**
     * Resume the paused Aapp foreground/background event monitoring
     */
    fun resumeMonitoring() {
        monitoringPaused = false
    }

    /**
     * Provide if event monitoring is paused
     */
    private val isMonitoringPaused: Boolean
        get() = monitoringPaused

    /**
     * Adds a FocusListener to the AppForegroundMonitor.
     *
     * @param listener The FocusListener to be added.
     */
    fun addListener(context: Context, listener: FocusListener) {
        //Setup activity tracking for the first listener
        if (listeners == null) {
            listeners = LinkedHashSet()
            // Callbacks are registered only on the first listener; if registration throws, the set
            // is already non-null and registration is not retried.
            val application = context.applicationContext as Application?
            try {
                application?.registerActivityLifecycleCallbacks(ActivityTracker())
            } catch (t: Throwable) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "SDK encountered unexpected error in registering the activity lifecycle callbacks",
                    t
                )
            }
        }
        listeners!!.add(listener)
    }

    /**
     * Removes a FocusListener from the AppForegroundMonitor.
     *
     * @param listener The FocusListener to be removed.
     */
    fun removeListener(listener: FocusListener) {
        listeners?.remove(listener)
    }

    /**
     * Used to register app pause and start events.
     *
     * @param focusedEvent The event indicating the change in focus.
     */
    fun onEvent(focusedEvent: String) {
        BridgeMessages.send(
            Intent(BridgeMessages.MessageType.FOCUS_CHANGE.toString())
                .putExtra(BridgeMessages.FOCUS_CHANGE, focusedEvent)
        )
    }

    /**
     * Dispatches the focus change to the listeners.
     *
     * @param focus The new focus state.
     */
    internal fun dispatchFocusChange(focus: Boolean) {
        if (AppContextHolder.getContext() == null) {
            return
        }
        // An exception from one listener is logged and the rest are still called.
        for (listener in listeners!!) {
            try {
                listener.onFocusChanged(focus)
            } catch (t: Exception) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "SDK encountered an unexpected error in handling focus change event; " + t.message
                )
            }
        }
    }

    interface FocusListener {
        fun onFocusChanged(focus: Boolean)
    }

    private class FocusHandler(currentLooper: Looper) : Handler(currentLooper) {
        //As the app is moving from NO app activity state to App launch, will be treated as app active
        private var isForeground = true
        override fun handleMessage(message: Message) {
            if (isMonitoringPaused) {
                //Skipping handling this message
                return
            }
            // Repeated messages of the same kind change nothing and dispatch nothing.
            if (message.what == MSG_BACKGROUND && isForeground) {
                isForeground = false
                dispatchFocusChange(false)
                onEvent("background")
                LogConfig.logger.logWithThrowable(TAG, "App has gone to background.")
            } else if (message.what == MSG_FOREGROUND && !isForeground) {
                isForeground = true
                dispatchFocusChange(true)
                onEvent("foreground")
                LogConfig.logger.logWithThrowable(TAG, "App has come to foreground.")
            }
        }
    }

    /**
     * ActivityTracker for tracking activity lifecycle events.
     */
    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        /**
         * Main looper, so focus changes are dispatched on the main thread.
         */
        private val handler: Handler = FocusHandler(Looper.getMainLooper())
        private var currentActivity: WeakReference<Activity>? = null

        /**
         * Tracks the current activity and triggers appropriate messages for foreground/background handling.
         */
        fun trackActivity(activity: Activity) {
            // Both branches cancel a pending background message and post foreground; only a
            // different activity replaces currentActivity.
            if (currentActivity != null && currentActivity!!.get() === activity) {
                // If the same activity is resumed, cancel any pending background messages
                handler.removeMessages(MSG_BACKGROUND)
                handler.sendEmptyMessage(MSG_FOREGROUND)
            } else {
                //Activity being paused and then followed by other activity resume with a delay, will trigger this
                currentActivity = WeakReference(activity)
                // Cancel the pending background check and mark as foreground
                handler.removeMessages(MSG_BACKGROUND)
                handler.sendEmptyMessage(MSG_FOREGROUND)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {
            trackActivity(activity)
        }

        /**
         * Start and resume both track, so the resume of the same activity takes the first branch.
         */
        override fun onActivityStarted(activity: Activity) {
            trackActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // Postpone moving to background mode to check the transition between two activities
            if (currentActivity == null || currentActivity!!.get() === activity) {
                handler.sendEmptyMessageDelayed(MSG_BACKGROUND, BACKGROUND_DELAY_MS.toLong())
            }
        }

        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
