/*
 * Adapts the generic ad state machine to the splash format. When the fetch completes, a
 * SplashAdManager is built, and getAdView asks it for the view only after the state machine
 * accepts the show event. The other callbacks are renamed into the publisher's SplashCallbacks: a
 * load becomes an impression, a tracked event becomes a click, and an ad click becomes the user
 * leaving the app. The video callbacks and display failure are ignored.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.BellalinSplash
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import android.view.View

/**
 * Relays state-machine events to BellalinSplash.SplashCallbacks. Each relay quietly drops the event
 * once the splash behind nativeRef has been collected.
 */
internal class SplashAdapter : AdStateMachine<BellalinSplash>(), AdStateMachine.VideoAdListener {

    override fun getAdFormat(): AdType = AdType.SPLASH

    /**
     * The loaded splash's view, built by the winning adapter from the publisher's view
     * configuration, which is also kept in the settings. Null until an ad has loaded.
     */
    fun getAdView(adViewConfiguration: BellalinNativeAdViewConfiguration): View? {
        // The configuration is stored even when the transition below is rejected.
        mPubSettings.nativeViewConfig = adViewConfiguration
        // The transition returns false when the state machine does not accept a show from its
        // current state, and the method then returns null.
        if (!stateMachine.transition(AdEvent.EVENT_AD_SHOW_CALLED)) {
            LogConfig.logger.log(LogLevel.ERROR, "[Bellalin]", "load() must be called and given the onAdLoadSucceeded callback before getting the ad view")
            return null
        }
        // The safe cast yields null while ad is not a SplashAdManager, for example when no context
        // was available in onFetchCompleted.
        return (ad as? SplashAdManager)?.getSplashAdView(adViewConfiguration)
    }

    override fun onAdReady() {
        // The cast throws ClassCastException if the listener is not SplashCallbacks. Each relay
        // below depends on the same cast.
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadSucceeded(splash)
    }

    override fun onAdLoaded(bellalinAdData: BellalinAdData?) {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        // A loaded ad is reported to the publisher as an impression, with its ad data.
        callbacks.onAdImpression(splash, bellalinAdData)
    }

    override fun onAdTracked(map: HashMap<String, Any>) {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        // A tracked event is reported as a click, and the tracking map is passed along.
        callbacks.onAdClicked(splash, map)
    }

    override fun onAdDismissed() {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdDismissed(splash)
    }

    override fun onAdDisplayed() {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdDisplayed(splash)
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadFailed(splash, requestStatus)
    }

    override fun onAdDisplayFailed() {
    }

    override fun onFetchCompleted() {
        // Without a live context no SplashAdManager is created, so getAdView keeps returning null.
        val context = mContextRef.get() ?: return
        ad = SplashAdManager(context, mMediationServerConfig, this)
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        // The failure goes through the state machine's notifyLoadFailed rather than straight to
        // the publisher callback.
        notifyLoadFailed(errorCode)
    }

    override fun onVideoCompleted() {
    }

    override fun onVideoPaused() {
    }

    override fun onVideoResumed() {
    }

    override fun onAdClicked() {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        // A click from the ad manager becomes onUserLeftApplication.
        callbacks.onUserLeftApplication(splash)
    }

    override fun onLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val callbacks = mPubListener as BellalinSplash.SplashCallbacks
        val splash = callbacks.nativeRef.get() ?: return
        callbacks.onAdLoadFailed(splash, requestStatus)
    }

    override fun onVideoStarted() {
    }

    override fun onReady() {
        // Readiness goes through the state machine's notifyLoadSuccess rather than straight to the
        // publisher callback.
        notifyLoadSuccess()
    }
}
