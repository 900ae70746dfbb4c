/*
 * Base class for one native ad asset: it keeps the asset's trackers, click models and listener,
 * sends tracking URLs through EventReporter, and passes activity start and stop on to an optional
 * NativeAdTracker. Subclasses supply the impression flags, render and stopNativeTracker.
 * recordImpression, recycle and onActivityDestroyed all call stopNativeTracker first. Once destroy
 * runs, the listener and tracker are null, so later clicks and impressions reach no listener.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.rendering.AdConstants
import ai.bellalin.rendering.ErrorCode
import ai.bellalin.rendering.EventReporter
import ai.bellalin.rendering.NativeAdTracker
import ai.bellalin.rendering.Tracker
import android.content.Context
import android.view.View

@KeepFieldsAndConstructors
abstract class NativeBaseAsset(
) {
    var listener: Listener? = null
    var onClick: NativeOnClickModel? = null
    var mTrackers: ArrayList<Tracker>? = ArrayList()
    var required: Boolean? = null
    var assetName: AdConstants.AssetType? = null
    var nativeAdTracker: NativeAdTracker? = null
    abstract var impressionTrackerRunning: Boolean
    abstract var impressionFired: Boolean
    var assetOnClickFallback: NativeOnClickModel? = null

    private fun fireClickTracker() {
        // The fallback is used only when onClick or its clickTrackers is null; an empty list on
        // onClick still wins and sends nothing.
        val clickTrackers = onClick?.clickTrackers ?: assetOnClickFallback?.clickTrackers
        if (clickTrackers != null) {
            for (clickTracker in clickTrackers) {
                EventReporter.sendUrlAsync(clickTracker, HashMap())
            }
        }
    }

    private fun invokeTracker(tracker: Tracker, macroSubstitutions: Map<String, String>?) {
        val trackerUrl = tracker.url
        // A tracker with no URL is skipped; null substitutions become an empty map.
        trackerUrl?.let { EventReporter.sendWithMacros(it, macroSubstitutions ?: HashMap()) }
    }

    fun containsTrackersOfType(eventType: String): Boolean {
        mTrackers?.let {
            if (it.isNotEmpty()) {
                for (tracker in it) {
                    if (eventType == tracker.eventType) return true
                }
            }
        }
        return false
    }

    open fun destroy() {
        listener = null
        nativeAdTracker = null
    }

    /**
     * Appends instead of replacing: existing trackers stay, and duplicates are not removed. With 2
     * existing trackers and 3 given, 1 of which matches, mTrackers ends with 3. A null mTrackers
     * becomes a new list.
     */
    fun copyTrackersOfType(trackers: List<Tracker>, eventType: String) {
        val filteredTrackers = ArrayList<Tracker>()
        mTrackers?.let { filteredTrackers.addAll(it) }
        for (tracker in trackers) {
            if (eventType == tracker.eventType) {
                filteredTrackers.add(tracker)
            }
        }
        mTrackers = filteredTrackers
    }

    /**
     * Only trackers whose eventType is "error" are used. The code is applied to each one before
     * its URL is read and sent, with no macro substitution.
     */
    fun fireErrorTracker(errorCode: ErrorCode) {
        mTrackers?.let {
            for (tracker in it) {
                if ("error" == tracker.eventType) {
                    tracker.applyErrorCode(errorCode.code)
                    val trackerUrl = tracker.url
                    trackerUrl?.let { EventReporter.sendUrlAsync(it, HashMap()) }
                }
            }
        }
    }

    fun invokeTrackersOfType(eventType: String, macroSubstitutions: Map<String, String>?) {
        mTrackers?.let {
            if (it.isNotEmpty()) {
                for (tracker in it) {
                    if (eventType == tracker.eventType) {
                        invokeTracker(tracker, macroSubstitutions)
                    }
                }
            }
        }
    }

    open fun onActivityStopped(context: Context) {
        nativeAdTracker?.onContextPaused(context)
    }

    /**
     * Stops tracking before destroy clears the listener and tracker.
     */
    open fun onActivityDestroyed(context: Context) {
        stopNativeTracker()
        destroy()
    }

    open fun onActivityStarted(context: Context) {
        nativeAdTracker?.onContextResumed(context)
    }

    open fun onActivityPaused(context: Context) {}
    open fun onActivityResumed(context: Context) {}
    open fun stopNativeTracker() {}

    fun onClick() {
        // A model with a null or empty URL is skipped in favour of the fallback. Click trackers
        // fire even when neither model has a URL.
        val model = onClick?.takeIf { !it.url.isNullOrEmpty() } ?: assetOnClickFallback?.takeIf { !it.url.isNullOrEmpty() }
        model?.let { listener?.onClickThrough(it) }
        fireClickTracker()
    }

    open fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {}

    open fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        stopNativeTracker()
    }

    open fun recordImpression(view: View?) {
        stopNativeTracker()
        listener?.onAssetImpression(assetName ?: AdConstants.AssetType.ASSET_UNKNOWN)
        // Set after the listener call, and set even when there is no listener.
        impressionFired = true
    }

    interface Listener {
        fun onAssetImpression(assetName: AdConstants.AssetType)
        fun onClickThrough(onClickModel: NativeOnClickModel)
        fun onDropped(dropReason: String)
        fun onAssetLoaded(assetName: AdConstants.AssetType)
    }

    companion object {
        private val TAG: String = NativeBaseAsset::class.java.simpleName
    }
}
