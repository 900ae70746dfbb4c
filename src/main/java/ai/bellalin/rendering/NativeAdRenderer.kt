/*
 * Turns a JSON ad response into native ad assets, loads the required ones, draws them into an ad
 * container, and forwards load, impression, click and video events to the caller's listeners.
 * loadResponse parses the JSON, and each setup step adds an asset to the shared list and, if the
 * asset is required, adds a false entry for it in two pending maps. Asset callbacks flip those
 * entries to true, and each event is reported once every entry is true. render then binds the
 * assets to the container's views and starts lifecycle forwarding. Either recycle or the host
 * activity's destruction undoes render.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.core.AppContextHolder
import ai.bellalin.rendering.VideoView.PlaybackEventListener.PlaybackEvent
import ai.bellalin.rendering.VideoView.QuartileEvent
import ai.bellalin.rendering.models.NativeBaseAsset
import ai.bellalin.rendering.models.NativeImageAsset
import ai.bellalin.rendering.models.NativeMediaAsset
import ai.bellalin.rendering.models.NativeOnClickModel
import ai.bellalin.rendering.models.NativeResponse
import ai.bellalin.rendering.models.NativeTextAsset
import ai.bellalin.rendering.models.NativeVideoAsset
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import java.lang.ref.WeakReference
import java.util.EnumMap
import org.json.JSONObject

/**
 * Must be used in order: construct, call loadResponse, then render with a container. Afterwards
 * either recycle the container or let the activity's destruction call destroy.
 */
class NativeAdRenderer(
    context: Context,
    adResponse: JSONObject,
    listener: AdEventListener,
    nativeVideoPlaybackListener: VideoStateListener?,
) :
    Application.ActivityLifecycleCallbacks {

    private var videoPlaybackListener: VideoStateListener? = nativeVideoPlaybackListener
    private var nativeResponse: NativeResponse? = null
    /**
     * Held weakly, so every use of the context below is skipped once it has been collected.
     */
    private val contextRef = WeakReference(context)
    private val adResponseJson: JSONObject = adResponse
    private var listener: AdEventListener? = listener
    /**
     * Once set, these flags are never reset, even by recycle. eventReported is shared by the
     * render-success and drop paths, so the listener gets at most one of onAdRendered or
     * onAdLoadFailed.
     */
    private var impressionReported = false
    private var rendered = false
    private var eventReported = false
    private var customTabLauncher: CustomTabsLauncher? = null
    /**
     * These maps have keys only for required assets and for media. A value of false means the
     * asset is still waiting. An asset that is not required never blocks completion.
     */
    private var impressionPending = EnumMap<AdConstants.AssetType, Boolean>(
        AdConstants.AssetType::class.java
    )
    private var renderPending = EnumMap<AdConstants.AssetType, Boolean>(
        AdConstants.AssetType::class.java
    )

    /**
     * Filled by the setup steps in setupAssets order, and used for loading, lifecycle forwarding,
     * recycling and destroy.
     */
    private val assets = ArrayList<NativeBaseAsset>()

    companion object {
        private const val UNLIMITED = Int.MAX_VALUE
        val TAG = NativeAdRenderer::class.simpleName!!
    }

    /**
     * Quartile events go to the ad listener and playback events go to the optional video state
     * listener. Playback events other than the four shown are ignored.
     */
    private var videoListener: NativeVideoAsset.VideoAssetListener? = object : NativeVideoAsset.VideoAssetListener {
        override fun onQuartileEvent(event: QuartileEvent) {
            this@NativeAdRenderer.listener?.onVideoQuartile(event)
        }

        override fun onPlaybackEvent(event: PlaybackEvent) {
            try {
                when (event) {
                    PlaybackEvent.PLAYBACK_EVENT_START -> {
                        videoPlaybackListener?.onVideoStarted()
                    }

                    PlaybackEvent.PLAYBACK_EVENT_PAUSE -> {
                        videoPlaybackListener?.onVideoPaused()
                    }

                    PlaybackEvent.PLAYBACK_EVENT_RESUME -> {
                        videoPlaybackListener?.onVideoResumed()
                    }

                    PlaybackEvent.PLAYBACK_EVENT_COMPLETED -> {
                        videoPlaybackListener?.onVideoCompleted()
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                // An exception thrown by the caller's video listener is logged and swallowed, so
                // it does not reach the video asset.
                LogConfig.logger.logWithThrowable(TAG, "SDK encountered unexpected error in handling ($event) event; ${e.message}")
                return
            }
        }

    }

    /**
     * Set to null by destroy, so assets loaded after that get a null listener.
     */
    private var assetListener: NativeBaseAsset.Listener? = object : NativeBaseAsset.Listener {
        override fun onAssetLoaded(assetName: AdConstants.AssetType) {
            // Example: with title and CTA required, renderPending starts as {TITLE=false,
            // CTA=false, MEDIA=false}. After the title and CTA load, MEDIA is still false, so
            // nothing is reported. When media loads, every entry is true and onAdRendered fires
            // once.
            renderPending[assetName] = true
            if (isRenderComplete()) {
                if (!eventReported) {
                    this@NativeAdRenderer.listener?.onAdRendered()
                    eventReported = true
                }
            }
        }

        override fun onAssetImpression(assetName: AdConstants.AssetType) {
            // This uses the same all-true rule as onAssetLoaded, but over the separate impression
            // map, so render and impression completion are tracked independently.
            impressionPending[assetName] = true
            LogConfig.logger.logWithThrowable(TAG, "Impression: $assetName")
            if (isImpressionComplete()) {
                if (!impressionReported) {
                    this@NativeAdRenderer.listener?.onAdImpression()
                    impressionReported = true
                }
            }
        }

        override fun onClickThrough(onClickModel: NativeOnClickModel) {
            // A click with no URL is dropped silently, and neither onAdClicked nor the URL opening
            // happens.
            onClickModel.url?.let {
                this@NativeAdRenderer.listener?.onAdClicked()
                openClickUrl(it, onClickModel.openMode)
            }
        }

        override fun onDropped(dropReason: String) {
            // If a drop arrives first, onAdRendered is never sent later, because both paths check
            // and set eventReported.
            if (!eventReported) {
                this@NativeAdRenderer.listener?.onAdLoadFailed(dropReason)
                eventReported = true
            }
        }
    }

    /**
     * With openMode 1 the URL goes straight to UrlHandler, and onAdLoaded is sent only when the
     * handler returns a non-null value. Any other mode goes to the custom tab launcher, which does
     * nothing if render has not yet created it. Exceptions are logged and dropped.
     */
    fun openClickUrl(url: String, openMode: Int) {
        contextRef.get()?.let { context ->
            try {
                if (openMode == 1) {
                    LogConfig.logger.logWithThrowable(TAG, "ChromeCustomTab fallback to Embedded")
                    UrlHandler.handle(context, url)?.let {
                        listener?.onAdLoaded()
                    }
                } else {
                    customTabLauncher?.openUrl(url)
                }
            } catch (e: Exception) {
                LogConfig.logger.logWithThrowable(TAG, "Fallback to External while opening cct", e)
            }
        }
    }

    /**
     * Made nullable so that destroy can drop it. openCustomTab dereferences it with !!, so it must
     * not run after destroy.
     */
    private var browserListener: BrowserCallback? = object : BrowserCallback {
        override fun onBrowserScreenDisplayed() {
            LogConfig.logger.logWithThrowable(TAG, "OnBrowserScreenDisplayed")
        }

        override fun onBrowserScreenDismissed() {
            LogConfig.logger.logWithThrowable(TAG, "onBrowserScreenDismissed")
        }

        // When the custom tab cannot be shown, the URL is passed to UrlHandler with an extra empty
        // argument. onAdLoaded is sent only on a non-null result.
        override fun onScreenDisplayAttemptFailed(url: String) {
            LogConfig.logger.logWithThrowable(TAG, "onScreenDisplayAttemptFailed")
            try {
                contextRef.get()?.let { context ->
                    UrlHandler.handle(context, url, "")?.let {
                        this@NativeAdRenderer.listener?.onAdLoaded()
                    }
                    LogConfig.logger.logWithThrowable(TAG, "ChromeCustomTab fallback to Embedded")
                }
            } catch (e: Exception) {
                LogConfig.logger.logWithThrowable(TAG, "Exception occurred while opening External ")
            }
        }
    }

    /**
     * Runs on every render and releases and replaces any earlier launcher. It is skipped if the
     * context has been collected.
     */
    private fun openCustomTab() {
        contextRef.get()?.let { c ->
            customTabLauncher?.release()
            customTabLauncher = CustomTabsLauncher(c, browserListener!!)
            customTabLauncher?.bindConnector()
        }
    }

    /**
     * The setup steps for CTA, description, icon, rating, sponsored, title and ad choices all
     * follow the same pattern. Each wires the shared listener, tags the asset with its type,
     * registers it as pending if it is required, adds it to the asset list, and gives it the
     * response-level click model as a fallback.
     */
    private fun setupCta() {
        nativeResponse?.let { r ->
            r.ctaText?.listener = (assetListener)
            r.ctaText?.assetName = (AdConstants.AssetType.ASSET_CTA)
            // A null required flag is treated the same as false: the asset is listed but not
            // tracked.
            r.ctaText?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_CTA,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_CTA,
                        false
                    )
                }
            }
            r.ctaText?.let { assets.add(it) }
            r.ctaText?.assetOnClickFallback = r.onClick
        }
    }

    private fun setupDescription() {
        nativeResponse?.let { r ->
            r.description?.listener = (assetListener)
            r.description?.assetName = (AdConstants.AssetType.ASSET_DESCRIPTION)
            r.description?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_DESCRIPTION,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_DESCRIPTION,
                        false
                    )
                }
            }

            r.description?.let { assets.add(it) }
            r.description?.assetOnClickFallback = r.onClick

        }
    }

    private fun setupIcon() {
        nativeResponse?.let { r ->
            r.icon?.listener = (assetListener)
            r.icon?.assetName = (AdConstants.AssetType.ASSET_ICON)
            r.icon?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_ICON,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_ICON,
                        false
                    )
                }
            }
            r.icon?.let { assets.add(it) }
            r.icon?.assetOnClickFallback = r.onClick
        }
    }

    // Media is always tracked and always marked as required.
    private fun setupMedia() {
        // Media is the only setup step that does not attach assetListener or set an asset name
        // here. Its listeners are passed in later, in loadRequiredAssets.
        nativeResponse?.let { r ->

            impressionPending.put(
                AdConstants.AssetType.ASSET_MEDIA,
                false
            )
            renderPending.put(AdConstants.AssetType.ASSET_MEDIA, false)
            r.media?.let { assets.add(it) }
            r.media?.assetOnClickFallback = r.onClick
            // Forcing required to true makes loadRequiredAssets load media and makes canRender
            // demand a media view for it.
            r.media?.required = true
        }
    }

    private fun setupRating() {
        nativeResponse?.let { r ->
            r.rating?.listener = (assetListener)
            r.rating?.assetName = (AdConstants.AssetType.ASSET_RATING)
            r.rating?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_RATING,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_RATING,
                        false
                    )
                }
            }
            r.rating?.let { assets.add(it) }
            r.rating?.assetOnClickFallback = r.onClick
        }
    }

    private fun setupSponsored() {
        nativeResponse?.let { r ->
            r.sponsored?.listener = (assetListener)
            r.sponsored?.assetName = (AdConstants.AssetType.ASSET_SPONSORED)
            r.sponsored?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_SPONSORED,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_SPONSORED,
                        false
                    )
                }
            }
            r.sponsored?.let { assets.add(it) }
            r.sponsored?.assetOnClickFallback = r.onClick
        }
    }

    private fun setupTitle() {
        nativeResponse?.let { r ->
            r.title?.listener = (assetListener)
            r.title?.assetName = (AdConstants.AssetType.ASSET_TITLE)
            r.title?.required?.let {
                if (it) {
                    impressionPending.put(
                        AdConstants.AssetType.ASSET_TITLE,
                        false
                    )
                    renderPending.put(
                        AdConstants.AssetType.ASSET_TITLE,
                        false
                    )
                }
            }
            r.title?.let { assets.add(it) }
            r.title?.assetOnClickFallback = r.onClick
        }
    }

    /**
     * Order matters only for the asset list: lifecycle events, recycling and destroy visit assets
     * in this order. Every setup reads nativeResponse, so each one does nothing if parsing
     * produced null.
     */
    private fun setupAssets() {
        setupTitle()
        setupRating()
        setupDescription()
        setupCta()
        setupSponsored()
        setupIcon()
        setupAdChoices()
        setupMedia()
    }

    /**
     * Calling this more than once adds the assets to the list again, because the list is not
     * cleared first.
     */
    fun loadResponse() {
        nativeResponse = NativeResponse.converter.fromJSON(adResponseJson, NativeResponse::class.java)

        setupAssets()
        // Only assets marked required are loaded here. Their callbacks then drive the render and
        // impression reporting.
        loadRequiredAssets()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * Forwarding to assets happens only while rendered. destroy runs in every case, which drops
     * all listeners and empties the asset list.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (rendered)
            for (a in assets) {
                a.onActivityDestroyed(activity)
            }
        destroy()
    }

    override fun onActivityPaused(activity: Activity) {
        if (rendered) {
            assets.forEach {
                it.onActivityPaused(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (rendered) {
            assets.forEach {
                it.onActivityResumed(activity)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        if (rendered)
            assets.forEach {
                it.onActivityStarted(activity)
            }
    }

    override fun onActivityStopped(activity: Activity) {
        if (rendered)
            assets.forEach {
                it.onActivityStopped(activity)
            }
    }

    /**
     * Each asset type needs different inputs. Text assets need only the listener, image assets
     * also need a context, and media also needs the video listener. An asset whose context has
     * been collected is silently not loaded.
     */
    private fun loadRequiredAssets() {
        for (asset in assets) {
            if (asset.required == true) {
                when (asset) {
                    is NativeTextAsset -> {
                        asset.load(assetListener)
                    }

                    is NativeImageAsset -> {
                        contextRef.get()?.let { c -> asset.load(c, assetListener) }
                    }

                    is NativeMediaAsset -> {
                        contextRef.get()?.let { c ->
                            asset.load(
                                c,
                                videoListener,
                                assetListener
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Registration goes through AppContextHolder and happens only for an Activity context, so
     * other context types get no lifecycle forwarding.
     */
    private fun registerLifecycle() {
        contextRef.get()?.let { c ->
            if (c is Activity) {
                AppContextHolder.register(c, this)
            }
        }
    }

    /**
     * Uses the activity's application directly. A non-Activity or collected context leaves nothing
     * to undo.
     */
    private fun unregisterLifecycle() {
        contextRef.get()?.let { c ->
            if (c is Activity) c.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Lets the container be reused. Lifecycle forwarding stops, each asset recycles itself against
     * the container, and the media, icon and ad choices slots are emptied if they hold the
     * expected view types.
     */
    fun recycle(ad: BellalinNativeAdContainer) {
        unregisterLifecycle()
        assets.forEach {
            it.recycle(ad)
        }
        ad.mediaViewId?.let { id ->
            val v = ad.findViewById<View>(id)
            if (v is BellalinMediaView) v.removeAllViews()
        }
        ad.iconViewId?.let { id ->
            val v = ad.findViewById<View>(id)
            if (v is BellalinImageView) v.removeAllViews()
        }
        ad.adChoicesViewId?.let { id ->
            val v = ad.findViewById<View>(id)
            if (v is BellalinImageView) v.removeAllViews()
        }
        // Clearing this makes the lifecycle callbacks stop forwarding to assets until the next
        // successful render.
        rendered = false
    }

    /**
     * Text, icon and ad choices are drawn unconditionally, and each receives a possibly null view
     * id. Only media and the rendered flag depend on canRender. Any exception is logged, and
     * rendered keeps its previous value.
     */
    fun render(ad: BellalinNativeAdContainer) {
        try {
            // The launcher is recreated on every render, so clicks after this point can use the
            // custom tab path in openClickUrl.
            openCustomTab()
            registerLifecycle()
            nativeResponse?.let { r ->

                r.title?.render(ad.titleViewId, ad)
                r.rating?.render(ad.ratingViewId, ad)
                r.description?.render(ad.descriptionViewId, ad)
                r.ctaText?.render(ad.ctaViewId, ad)
                r.sponsored?.render(ad.sponsoredViewId, ad)
                r.icon?.render(ad.iconViewId, ad)
                r.adChoices?.render(ad.adChoicesViewId, ad)

                // media is only rendered when every required asset has a view to go in
                if (canRender(ad)) {

                    r.media?.render(ad.mediaViewId, ad)

                    // Lifecycle forwarding is gated on this flag, so assets see activity events
                    // only after a render that passed canRender.
                    rendered = true
                }

            }
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Error while rendering: ${e.message}")
        }
    }


    /**
     * Releasing and clearing here means the renderer cannot be rendered again. nativeResponse is
     * null and the asset list is empty, so render and loadRequiredAssets have nothing left to act
     * on.
     */
    private fun destroy() {
        videoPlaybackListener = null
        assetListener = null
        browserListener = null
        videoListener = null
        listener = null
        nativeResponse = null
        customTabLauncher?.release()
        unregisterLifecycle()
        assets.forEach {
            it.destroy()
        }
        assets.clear()
    }

    private fun setupAdChoices() {
        nativeResponse?.let { r ->
            r.adChoices?.listener = (assetListener)
            r.adChoices?.assetName = (AdConstants.AssetType.ASSET_AD_CHOICE)
            // Ad choices compares directly with true. This has the same effect as the other
            // setups, where a null flag leaves the asset untracked.
            if (r.adChoices?.required == true) {
                impressionPending.put(
                    AdConstants.AssetType.ASSET_AD_CHOICE,
                    false
                )
                renderPending.put(
                    AdConstants.AssetType.ASSET_AD_CHOICE,
                    false
                )
            }
            r.adChoices?.let { assets.add(it) }
            r.adChoices?.assetOnClickFallback = r.onClick
        }

    }

    /**
     * Returns true when no entry is still false, including when the map is empty. Media is always
     * added as a key, so in practice completion waits for media.
     */
    fun isRenderComplete(): Boolean {
        val dropped =
            renderPending.filter { !it.value }
        return dropped.isEmpty()
    }

    fun isImpressionComplete(): Boolean {
        val dropped =
            impressionPending.filter { !it.value }
        return dropped.isEmpty()
    }


    /**
     * Returns false if any asset that is present and required has no matching view id in the
     * container, and also returns false if no response has been parsed.
     */
    private fun canRender(ad: BellalinNativeAdContainer): Boolean {
        nativeResponse?.let { response ->
            response.title.let { if (it?.required == true && ad.titleViewId == null) return false }
            response.ctaText.let { if (it?.required == true && ad.ctaViewId == null) return false }
            response.sponsored.let { if (it?.required == true && ad.sponsoredViewId == null) return false }
            response.rating.let { if (it?.required == true && ad.ratingViewId == null) return false }
            response.description.let { if (it?.required == true && ad.descriptionViewId == null) return false }
            response.icon.let { if (it?.required == true && ad.iconViewId == null) return false }
            response.adChoices.let { if (it?.required == true && ad.adChoicesViewId == null) return false }
            response.media.let { if (it?.required == true && ad.mediaViewId == null) return false }
            return true
        }

        return false
    }
}
