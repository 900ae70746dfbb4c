package ai.bellalin.ads

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.prime.NativeAdController
import ai.bellalin.prime.NativeVideoListenerAdapter

import android.content.Context

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Class object for Android applications, to display the native feed ad
 * For onDestroy method to cancel existing asynchronous callbacks.
 */
class NativeAd @Throws(SdkNotInitializedException::class) constructor(
    private var context: Context,
    adUnitId: String,
    private var adLoadListener: NativeVideoListenerAdapter
) {

    private var adListener: BellalinNativeAdListener? = null
    private var adLoader: NativeAdController
    private var callbacks: NativeAdCallbacks

    /**
     * Unlike BellalinSplash, construction never checks SDK initialization here.
     */
    init {
        adLoader = NativeAdController()
        // The callbacks hold only a weak reference to this ad.
        callbacks = NativeAdCallbacks(WeakReference(this))
        adLoader.init(adUnitId, context, callbacks)
    }

    /**
     * Destroy the current prefetched ad data and cancel any registered asynchronous callbacks.
     * This is generally called as an onDestroy method on Activity/Fragment.
     */
    fun destroy() {
        adLoader.destroy()
    }

    /**
     * Initiate loading of the ad data and triggers the associated callbacks
     */
    fun load() {
        adLoader.load()
    }

    /**
     * Initiate rendering the details of the loaded ad data and triggers the associated callbacks
     */
    fun render(nativeAdContainer: BellalinNativeAdContainer) {
        adLoader.showAd(nativeAdContainer)
    }

    /**
     * This only attaches the container to the loader; unlike render, it does not call showAd.
     */
    fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        adLoader.attachContainer(nativeAdContainer)
    }

    fun setAdListener(adListener: BellalinNativeAdListener) {
        this.adListener = adListener
    }

    /**
     * Current native ad data of the loader, may be null.
     */
    val bellalinAdData: BellalinAdData?
        get() = adLoader.getAdData()

    /**
     * Load results always go to adLoadListener, which the constructor requires. Clicks,
     * impressions and video events go to adListener instead and are dropped while it is null.
     */
    class NativeAdCallbacks(var nativeRef: WeakReference<NativeAd>) : NativeVideoListenerAdapter() {

        override fun onAdLoadSucceeded(ad: NativeAd) {
            ad.adLoadListener.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: NativeAd, status: BellalinAdRequestStatus) {
            ad.adLoadListener.onAdLoadFailed(ad, status)
        }

        override fun onAdClicked(ad: NativeAd, params: HashMap<String, Any>) {
            ad.adListener?.onAdClicked(params)
        }

        override fun onAdImpression(ad: NativeAd, bellalinAdData: BellalinAdData?) {
            ad.adListener?.onAdImpression(bellalinAdData)
        }

        override fun onUserLeftApplication(ad: NativeAd) {
            ad.adListener?.onUserLeftApplication()
        }

        override fun onVideoStarted(ad: NativeAd) {
            ad.adListener?.onVideoStarted()
        }

        override fun onVideoResumed(ad: NativeAd) {
            ad.adListener?.onVideoResumed()
        }

        override fun onVideoPaused(ad: NativeAd) {
            ad.adListener?.onVideoPaused()
        }

        override fun onVideoCompleted(ad: NativeAd) {
            ad.adListener?.onVideoCompleted()
        }
    }
}
