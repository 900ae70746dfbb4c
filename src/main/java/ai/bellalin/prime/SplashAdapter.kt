package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinSplash

/**
 * Relays state-machine events to BellalinSplash.SplashCallbacks. Each relay quietly drops the event
 * once the splash behind nativeRef has been collected.
 */
class SplashAdapter : AdStateMachine<BellalinSplash>(), AdStateMachine.VideoAdListener {

    val type = AdType.SPLASH
    override val adFormat: AdType get() = type

    override fun onAdReady() {
        // The cast throws ClassCastException if the listener is not a SplashCallbacks.
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadSucceeded(splash)
    }

    /**
     * A loaded-ad event is reported as an impression. Load success is reported from onAdReady.
     */
    override fun onAdLoaded(bellalinAdData: BellalinAdData?) {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdImpression(splash, bellalinAdData)
    }

    override fun onAdTracked(map: HashMap<String, Any>) {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdClicked(splash, map)
    }

    override fun onAdDismissed() {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdDismissed(splash)
    }

    override fun onAdDisplayed() {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdDisplayed(splash)
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadFailed(splash, requestStatus)
    }

    override fun onAdDisplayFailed() {
    }

    override fun onFetchCompleted() {
        val context = contextRef.get() ?: return
        // The ad manager is only created after the fetch completes. If the context is gone by
        // then, no manager is created.
        adManager = SplashAdManager(context, serverConfig, this)
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        notifyLoadFailed(errorCode)
    }

    override fun onVideoCompleted() {
    }

    override fun onVideoPaused() {
    }

    override fun onVideoResumed() {
    }

    /**
     * A click reported here reaches the app as onUserLeftApplication, not as onAdClicked.
     */
    override fun onAdClicked2() {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onUserLeftApplication(splash)
    }

    /**
     * Both this and onFetchFailed end in onAdLoadFailed.
     */
    override fun onLoadFailed2(requestStatus: BellalinAdRequestStatus) {
        val callbacks = listener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadFailed(splash, requestStatus)
    }

    override fun onVideoStarted() {
    }

    override fun onReady() {
        notifyAdReady()
    }
}
