package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinSplashAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.SdkInitializer
import ai.bellalin.prime.SplashAdapter

import android.content.Context
import android.view.View

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Class object for Android applications, to display the splash ad
 * For onDestroy method to cancel existing asynchronous callbacks.
 */
class BellalinSplash @Throws(SdkNotInitializedException::class) constructor(
    private var context: Context,
    adUnitId: String,
    private val mAdSize: AdSize
) {
    private var adListener: BellalinSplashAdListener? = null
    private var adLoader: SplashAdapter
    private var callbacks: SplashCallbacks

    /**
     * adLoader and callbacks exist before the check, but a failed check throws before
     * adLoader.init, so nothing is registered with the loader.
     */
    init {
        adLoader = SplashAdapter()
        // The callbacks hold only a weak reference to this splash.
        callbacks = SplashCallbacks(WeakReference(this))
        if (!SdkInitializer.isSdkReady()) {
            // can throw SdkNotInitializedException
            throw SdkNotInitializedException(AdType.SPLASH.adType)
        }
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
        adLoader.load(mAdSize)
    }

    /**
     * The loaded splash ad's view, built for the given view configuration, for the app to show;
     * call it once onAdLoadSucceeded has arrived. Null while no ad is loaded.
     */
    fun getAdView(adViewConfiguration: BellalinNativeAdViewConfiguration): View? {
        return adLoader.getAdView(adViewConfiguration)
    }

    fun setAdListener(listener: BellalinSplashAdListener) {
        adListener = listener
    }

    /**
     * Each event goes to the listener of the ad passed in, read at call time, so a listener set
     * after load() still gets later events. Events arriving while no listener is set are dropped.
     */
    class SplashCallbacks(
        var nativeRef: WeakReference<BellalinSplash>
    ) : BellalinSplashAdListener() {

        override fun onAdLoadSucceeded(ad: BellalinSplash) {
            ad.adListener?.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinSplash, status: BellalinAdRequestStatus) {
            ad.adListener?.onAdLoadFailed(ad, status)
        }

        override fun onAdDisplayed(ad: BellalinSplash) {
            ad.adListener?.onAdDisplayed(ad)
        }

        override fun onAdImpression(ad: BellalinSplash, bellalinAdData: BellalinAdData?) {
            ad.adListener?.onAdImpression(ad, bellalinAdData)
        }

        override fun onAdClicked(ad: BellalinSplash, params: HashMap<String, Any>) {
            ad.adListener?.onAdClicked(ad, params)
        }

        override fun onUserLeftApplication(ad: BellalinSplash) {
            ad.adListener?.onUserLeftApplication(ad)
        }

        override fun onAdDismissed(ad: BellalinSplash) {
            ad.adListener?.onAdDismissed(ad)
        }
    }
}
