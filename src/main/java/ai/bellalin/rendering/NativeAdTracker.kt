/*
 * Keeps one ImpressionTracker per Context and uses it to watch native ad views until they count as
 * impressions. startTracking creates the tracker on demand: a pre-draw tracker for an Activity, a
 * polling tracker for any other context. It then hands over the view together with the native
 * render config's threshold, video or display according to adType. All trackers of an instance
 * share one viewability check and one impression recorder, which passes the view to the asset's
 * recordImpression. Pausing calls the tracker's destroy but keeps it mapped, resuming rechecks
 * visibility, and destroying the context or untracking its last view removes and resets it.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.PrimeModule
import ai.bellalin.rendering.models.NativeBaseAsset
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import java.util.WeakHashMap

class NativeAdTracker(private var adType: AdType) {
    enum class AdType {
        VIDEO,
        NON_VIDEO
    }

    /**
     * Turns true when the first Activity tracker is created, and false again only when an
     * Activity's tracker is removed and no trackers remain.
     */
    var activityAttached = false
    /**
     * Holds one tracker per context, keyed weakly; every later startTracking for the same context
     * reuses the stored tracker.
     */
    private val contextTrackers = WeakHashMap<Context, ImpressionTracker>()
    private val viewabilityTrackers = WeakHashMap<Context, ViewabilityTracker>()
    /**
     * Shared by every tracker this instance creates, as is viewabilityChecker on the next line.
     */
    private val impressionCallback: ImpressionTracker.ImpressionListener = ImpressionRecorder()
    private val viewabilityChecker: ViewabilityTracker.ViewabilityCheck = ViewabilityChecker()

    private fun getOrCreateTracker(context: Context): ImpressionTracker {
        var tracker = contextTrackers[context]
        if (tracker == null) {
            // An Activity's tracker is handed the Activity itself; any other context gets a
            // polling tracker that is given no context.
            tracker = if (context is Activity) {
                ImpressionTracker(
                    PreDrawImpressionTracker(
                        viewabilityChecker,
                        context,
                        TYPE_ACTIVITY
                    ),
                    impressionCallback
                )
            } else {
                ImpressionTracker(
                    PollingImpressionTracker(viewabilityChecker,
                            TYPE_ACTIVITY),
                    impressionCallback
                )
            }
            contextTrackers[context] = tracker
            if (context is Activity && !activityAttached) {
                activityAttached = true
            }
        }
        return tracker
    }

    fun onContextDestroyed(context: Context) {
        removeTracker(context)
    }

    fun onContextPaused(context: Context) {
        val tracker = contextTrackers[context]
        // The tracker stays in the map after destroy, so onContextResumed reaches the same
        // instance and calls checkVisibility on it.
        tracker?.destroy()
    }

    fun onContextResumed(context: Context) {
        val tracker = contextTrackers[context]
        tracker?.checkVisibility()
    }

    private fun removeTracker(context: Context) {
        val tracker = contextTrackers.remove(context)
        tracker?.reset()
        // Clears the flag only when an Activity is removed and it was the last tracker of any
        // kind.
        if (context is Activity && contextTrackers.isEmpty() && activityAttached) {
            activityAttached = false
        }
    }

    fun untrackAsset(context: Context, token: NativeBaseAsset) {
        val tracker = contextTrackers[context]
        if (tracker != null) {
            tracker.untrackToken(token)
            // When its last view is untracked, the tracker is reset and dropped; a later
            // startTracking for this context builds a fresh one.
            if (!tracker.hasViews()) {
                removeTracker(context)
            }
        }
    }

    fun startTracking(context: Context, view: View, token: NativeBaseAsset) {
        val tracker = getOrCreateTracker(context)
        // The config is resolved on each call; the cast throws ClassCastException if the render
        // service returns another type.
        val config = PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig
        val impressionViewabilityConfig: RenderConfig.ImpressionViewability = config.getImpressionViewabilityConfig(
            ai.bellalin.prime.AdType.NATIVE
        )
        val videoConfig = impressionViewabilityConfig.getVideoConfig()
        val displayConfig = impressionViewabilityConfig.getDisplayConfig()
        // VIDEO uses the video settings and NON_VIDEO the display settings; minTimeViewed is
        // narrowed to Int for trackView.
        when (adType) {
            AdType.VIDEO -> {
                tracker.trackView(view, token, videoConfig.minPercentageViewed,
                    videoConfig.minTimeViewed.toInt())
            }
            AdType.NON_VIDEO -> {
                tracker.trackView(view, token, displayConfig.minPercentageViewed,
                    displayConfig.minTimeViewed.toInt())
            }
            else -> {
            }
        }
    }

    /**
     * The cast throws for any token that is not a NativeBaseAsset; startTracking only passes
     * NativeBaseAsset tokens.
     */
    private class ImpressionRecorder : ImpressionTracker.ImpressionListener {
        override fun onImpression(view: View?, token: Any?) {
            (token as NativeBaseAsset).recordImpression(view)
        }
    }

    private class ViewabilityChecker : ViewabilityTracker.ViewabilityCheck {
        /**
         * A single Rect is reused by every isViewable call across all trackers of this instance.
         */
        val visibleRect = Rect()
        /**
         * Returns false for a non-asset token, for a VideoView whose player exists but is not
         * playing, for a detached or hidden view, and for a view with no on-screen part. Otherwise
         * the visible share of the view's area must reach minPercentageViewed, computed in Long to
         * avoid Int overflow. Example: a 300x250 view with 300x125 visible gives 100*37500 =
         * 3,750,000 against 50*75000 = 3,750,000, so a 50% threshold passes.
         */
        override fun isViewable(view: View?, minPercentageViewed: Int, token: Any?): Boolean {
            if (token !is NativeBaseAsset) {
                return false
            }
            if (view is VideoView) {
                val player = view.mMediaPlayer
                if (player != null && !player.player.isPlaying) {
                    return false
                }
            }
            if (view?.parent == null || !view.isShown) {
                return false
            }
            if (!view.getGlobalVisibleRect(visibleRect)) {
                return false
            }
            val area: Long = visibleRect.height().toLong() * visibleRect.width().toLong()
            val totalArea: Long = view.width.toLong() * view.height.toLong()
            // A view with zero width or height is never viewable, whatever the threshold.
            return totalArea > 0 && 100 * area >= minPercentageViewed * totalArea
        }

        /**
         * Reports true for any root and view, whatever the percentage.
         */
        override fun isAdVisibleInRoot(rootView: View, adView: View, minPercentageViewed: Int): Boolean {
            return true
        }
    }

    companion object {
        const val TYPE_NONE: Byte = 0
        const val TYPE_ACTIVITY: Byte = 1
        val TAG: String = NativeAdTracker::class.java.simpleName
    }

}
