/*
 * Holds one text asset of a native ad. load tells a listener whether a required asset has text,
 * and render writes the text into a TextView in the container. For required assets, render also
 * ties impression tracking to the view being on screen: tracking starts on attach and stops on
 * detach. A NativeAdTracker is created for this, using the context held weakly from the last
 * render, so render must run before tracking can start.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdConstants
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.NativeAdTracker
import android.content.Context
import android.view.View
import android.widget.TextView
import java.lang.ref.WeakReference

@KeepFieldsAndConstructors
class NativeTextAsset : NativeBaseAsset() {

    override var impressionFired: Boolean = false
    override var impressionTrackerRunning: Boolean = false

    var value: String? = null

    private var mContextRef: WeakReference<Context>? = null
    /**
     * Only required assets report: a null or empty value such as "" drops the asset with a reason
     * holding its label, and any other text loads it. Non-required assets call neither method.
     */
    fun load(nativeAssetListener: NativeBaseAsset.Listener?) {
        if (required == true) {
            if (value.isNullOrEmpty()) {
                nativeAssetListener?.onDropped("MES-102,EmptyAssetValue-" + assetName?.getLabel())
            } else {
                nativeAssetListener?.onAssetLoaded(assetName ?: AdConstants.AssetType.ASSET_UNKNOWN)
            }
        }
    }

    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        // Kept weakly so the asset does not keep the container's context alive; both start and
        // stop of tracking read it.
        mContextRef = WeakReference(nativeAdContainer.context)
        viewId?.let {
            val textView = nativeAdContainer.findViewById<View>(it)
            if (textView is TextView) {
                textView.text = value
                textView.setOnClickListener {
                    onClick()
                }
                if (required == true) {
                    // A view already on screen gets no attach callback, so tracking starts here as
                    // well as from the listener.
                    if(textView.isAttachedToWindow) {
                        startNativeTracker(textView)
                    }
                    textView.addOnAttachStateChangeListener(onAttachStateChangeListener)
                }
            } else {
                // level 2, logged under the renderer's tag
                LogConfig.logger.log(
                    LogConfig.LogLevel.DEBUG,
                    NativeAdRenderer.TAG,
                    "Invalid View for ${assetName}"
                )
            }
        }
    }

    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            v.run {
                startNativeTracker(v)
            }
        }
        override fun onViewDetachedFromWindow(v: View) {
            stopNativeTracker()
        }
    }

    private fun startNativeTracker(view: View) {
        // Once an impression has fired or a tracker is running, no new tracker starts.
        if(!impressionFired && !impressionTrackerRunning) {
            impressionTrackerRunning = true

            mContextRef?.get()?.let {
                nativeAdTracker = NativeAdTracker(NativeAdTracker.AdType.NON_VIDEO)
                nativeAdTracker!!.startTracking(it, view, this)
            }
        }
    }

    override fun stopNativeTracker() {
        impressionTrackerRunning = false

        mContextRef?.get()?.let {
            nativeAdTracker?.untrackAsset(it, this)
        }
    }
}
