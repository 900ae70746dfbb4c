/*
 * Wraps the media slot of a native ad, which the type field marks as an image (1) or a video (2).
 * load() parses the JSON content into a NativeImageAsset or NativeVideoAsset, tags it as
 * ASSET_MEDIA, copies the click fallback and starts its load. Afterwards every rendering,
 * recycling, lifecycle and tracking call is passed to that inner asset, and each becomes a no-op
 * while parsing has not succeeded.
 */
package ai.bellalin.rendering.models

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import ai.bellalin.rendering.AdConstants.AssetType
import android.content.Context
import org.json.JSONObject

@KeepFieldsAndConstructors
class NativeMediaAsset : NativeBaseAsset() {

    var isVideoAvailable = false
    var nativeMediaBaseAsset: NativeBaseAsset? = null
    /**
     * Any value other than 1 or 2 makes load do nothing and send no callback.
     */
    var type = 0
    /**
     * Must be a JSONObject at load time; any other value makes the cast throw, and load turns that
     * into a drop.
     */
    var content: Any? = null
    override var impressionFired: Boolean = false
    override var impressionTrackerRunning: Boolean = false

    private fun loadImage(context: Context, nativeAssetListener: Listener?) {
        val converter = JsonConverter<NativeImageAsset>()
        nativeMediaBaseAsset = converter.fromJSON(content as JSONObject, NativeImageAsset::class.java)
        if (nativeMediaBaseAsset == null) {
            // Parse failures are reported through this asset's own listener field, not the
            // nativeAssetListener passed to load.
            listener?.onDropped("Ad Failed to Parse")
        } else {
            // Overwrites whatever name came from the JSON, so the inner asset's callbacks report
            // it as the media asset.
            nativeMediaBaseAsset?.assetName = AssetType.ASSET_MEDIA
            nativeMediaBaseAsset?.assetOnClickFallback = assetOnClickFallback
            (nativeMediaBaseAsset as NativeImageAsset).load(context, nativeAssetListener)
        }
    }

    private fun loadVideo(
        context: Context,
        videoAssetListener: NativeVideoAsset.VideoAssetListener?,
        nativeAssetListener: Listener?
    ) {
        // Set before parsing, so it stays true even when the video content fails to parse.
        isVideoAvailable = true

        val converter = JsonConverter<NativeVideoAsset>()
        nativeMediaBaseAsset = converter.fromJSON(content as JSONObject, NativeVideoAsset::class.java)
        if (nativeMediaBaseAsset == null) {
            listener?.onDropped("Ad Failed to Parse")
        } else {
            nativeMediaBaseAsset?.assetName = AssetType.ASSET_MEDIA
            nativeMediaBaseAsset?.assetOnClickFallback = assetOnClickFallback
            (nativeMediaBaseAsset as NativeVideoAsset).load(context, videoAssetListener, nativeAssetListener)
        }
    }

    /**
     * Only the inner asset is destroyed; nothing is released on this wrapper itself.
     */
    override fun destroy() {
        nativeMediaBaseAsset?.destroy()
    }

    fun load(
        context: Context,
        videoAssetListener: NativeVideoAsset.VideoAssetListener?,
        nativeAssetListener: Listener?
    ) {
        // Catches anything thrown while parsing or loading, including the ClassCastException from
        // non-JSONObject content, and reports the message as a drop.
        try {
            when (type) {
                1 -> {
                    loadImage(context, nativeAssetListener)
                }
                2 -> {
                    loadVideo(context, videoAssetListener, nativeAssetListener)
                }
                else -> {

                }
            }
        } catch (e: Exception) {
            listener?.onDropped("Ad Failed to Parse: ${e.message}")
        }
    }

    override fun onActivityDestroyed(context: Context) {
        nativeMediaBaseAsset?.onActivityDestroyed(context)
    }

    override fun onActivityPaused(context: Context) {
        nativeMediaBaseAsset?.onActivityPaused(context)
    }

    override fun onActivityResumed(context: Context) {
        nativeMediaBaseAsset?.onActivityResumed(context)
    }

    override fun onActivityStarted(context: Context) {
        nativeMediaBaseAsset?.onActivityStarted(context)
    }

    override fun onActivityStopped(context: Context) {
        nativeMediaBaseAsset?.onActivityStopped(context)
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        nativeMediaBaseAsset?.recycle(nativeAdContainer)
    }

    override fun render(viewId: Int?, nativeAdContainer: BellalinNativeAdContainer) {
        nativeMediaBaseAsset?.render(viewId, nativeAdContainer)
    }

    override fun stopNativeTracker() {
        nativeMediaBaseAsset?.stopNativeTracker()
    }

}
