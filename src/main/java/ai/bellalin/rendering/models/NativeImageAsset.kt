/*
 * Holds one image asset of a native ad: load() checks the URL and downloads it through Picasso
 * into a Target that keeps the result as a Drawable and reports success or drop to the listener.
 * render() later puts a fresh ImageView inside the container view with the given id, using the
 * cached drawable or loading the URL straight into the view. For required assets, impression
 * tracking starts when that view is attached to a window and stops when it is detached. The two
 * tracker flags make sure only one tracking session runs at a time and none starts after an
 * impression has fired.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdConstants.AssetType
import ai.bellalin.rendering.NativeAdRenderer
import ai.bellalin.rendering.NativeAdTracker
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference

@KeepFieldsAndConstructors
class NativeImageAsset : NativeBaseAsset() {

    /**
     * Kept in a field so the Target has a strong reference for as long as the asset lives; Picasso
     * itself holds targets only weakly, so a local object could be collected before the image
     * arrives.
     */
    private var target: Target? = null
    /**
     * Weak so the asset never keeps an Activity alive; the target, startNativeTracker and
     * stopNativeTracker all skip their work once the context is gone.
     */
    private var mContextRef: WeakReference<Context>? = null

    var drawable: Drawable? = null
    var url: String? = null
    override var impressionTrackerRunning = false
    override var impressionFired = false

    /**
     * Attached only to required assets in render, so detaching the view ends the tracking session
     * and re-attaching it starts a new one.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            v.let { startNativeTracker(it) }
        }

        override fun onViewDetachedFromWindow(v: View) {
            stopNativeTracker()
        }

    }

    override fun destroy() {
        drawable = null
        target = null

        super.destroy()
    }
    /**
     * Builds a new Target on every call and replaces the field, so a later load drops the
     * reference to the earlier callback.
     */
    private fun getTarget(): Target {
        target = object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                val error = e?.message ?: ""
                LogConfig.logger.logWithThrowable("ImageAsset", "Load Failed: $error")
                drawable = null
                listener?.onDropped("MES-103,FailToDownloadImage-${assetName?.getLabel()}")
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                LogConfig.logger.logWithThrowable("NativeImage", "Load Success")
                // If the context has been collected, no drawable is made and onAssetLoaded is
                // never sent, so the listener hears nothing for this load.
                mContextRef?.get()?.let { context ->
                    drawable = BitmapDrawable(context.resources, bitmap)
                    listener?.onAssetLoaded(assetName ?: AssetType.ASSET_UNKNOWN)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
        }
        return target!!
    }

    /**
     * The context and listener are stored before validation because isValid reports its drop
     * through the listener field.
     */
    fun load(context: Context, nativeAssetListener: Listener?) {
        mContextRef = WeakReference(context)
        listener = nativeAssetListener
        if (!isValid()) return

        getTarget()
        val picasso = Picasso.get()
        picasso?.load(url)?.into(target!!)
    }

    /**
     * Only required assets are checked: a required asset with a null or empty URL is dropped with
     * MES-101, while an optional one passes whatever its URL is.
     */
    private fun isValid(): Boolean {
        if (required == true) {
            if (url.isNullOrEmpty()) {
                listener?.onDropped("MES-101,InvalidAssetUrl-${assetName?.getLabel()}")
                return false
            }
        }
        return true
    }

    /**
     * Does nothing when viewId is null or the view found is neither a BellalinMediaView nor a
     * BellalinImageView.
     */
    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        if (viewId != null) {
            val view = nativeAdContainer.findViewById<View>(viewId)
            val isMediaView = view is BellalinMediaView
            val isImageView = view is BellalinImageView

            if (!isMediaView && !isImageView) {
                LogConfig.logger.log(
                    LogConfig.LogLevel.DEBUG, NativeAdRenderer.TAG, "Invalid View for $assetName"
                )
                return
            }
            // A new ImageView is created on each call, so rendering twice into the same container
            // adds a second child.
            val assetView = ImageView(nativeAdContainer.context)
            assetView.scaleType = ImageView.ScaleType.FIT_CENTER

            // The drawable is null when the earlier download failed or has not finished, so the
            // URL is fetched again directly into the view.
            if (drawable != null) {
                assetView.setImageDrawable(drawable)
            } else {
                val picasso = Picasso.get()
                picasso?.load(url)?.into(assetView)
            }
            assetView.setOnClickListener {
                onClick()
            }
            if (isImageView) {
                (view as BellalinImageView).addView(assetView)
            } else if (isMediaView) {
                (view as BellalinMediaView).addView(assetView)
            }
            if (required == true) {
                // A view that is already attached will not get onViewAttachedToWindow, so tracking
                // has to start here.
                if (assetView.isAttachedToWindow) {
                    startNativeTracker(assetView)
                }
                assetView.addOnAttachStateChangeListener(onAttachStateChangeListener)
            }
        }
    }

    override fun stopNativeTracker() {
        impressionTrackerRunning = false
        mContextRef?.get()?.let { context ->
            nativeAdTracker?.untrackAsset(context, this)
        }
    }

    private fun startNativeTracker(view: View) {
        // Both flags must be false: a running session or an impression already fired blocks a new
        // start, and each start makes a new NativeAdTracker.
        if (!impressionFired && !impressionTrackerRunning) {
            impressionTrackerRunning = true
            mContextRef?.get()?.let { ctx ->
                nativeAdTracker = NativeAdTracker(NativeAdTracker.AdType.NON_VIDEO)
                nativeAdTracker!!.startTracking(ctx, view, this@NativeImageAsset)
            }
        }
    }

}
