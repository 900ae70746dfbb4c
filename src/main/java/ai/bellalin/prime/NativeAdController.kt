/*
 * Drives native ads by loading through the inherited state machine with the default size, building
 * a NativeAdManager once fetching completes, and rendering into a container when a show event is
 * accepted. Publisher-facing events go to mPubListener cast to NativeAd.NativeAdCallbacks, with
 * the NativeAd taken from nativeRef; if that reference has been cleared, the event is dropped
 * silently. Load success runs through onReady and notifyLoadSuccess, and failure runs through
 * onAdFailed and notifyLoadFailed. attachContainer and showAd act only when ad is a
 * NativeAdManager, so calls made before a fetch completes do nothing.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.NativeAd
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.core.AdSettings

internal class NativeAdController: AdStateMachine<NativeAd>(), AdStateMachine.VideoAdListener {
    companion object {
        val TAG = NativeAdController::class.java.simpleName
    }
    override fun getAdFormat(): AdType {
        return AdType.NATIVE
    }

    /**
     * A click reaches the publisher as the user leaving the app, not as onAdClicked; that callback
     * is fired from onAdTracked instead.
     */
    override fun onAdClicked() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onUserLeftApplication(it)
            }
        }
    }

    /**
     * Fetch failures and load failures both reach the publisher as the same onAdLoadFailed call
     * with the given status.
     */
    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadFailed(it, requestStatus)
            }
        }
    }

    override fun onLoadFailed(requestStatus: BellalinAdRequestStatus) {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadFailed(it, requestStatus)
            }
        }
    }

    /**
     * Dismiss, display-failure and displayed events are not passed on to the publisher.
     */
    override fun onAdDismissed() {
    }

    override fun onAdDisplayFailed() {
    }

    override fun onAdDisplayed() {
    }

    override fun onVideoCompleted() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoCompleted(it)
            }
        }
    }

    override fun onVideoPaused() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoPaused(it)
            }
        }
    }

    override fun onVideoResumed() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoResumed(it)
            }
        }
    }

    override fun onVideoStarted() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoStarted(it)
            }
        }
    }

    override fun onReady() {
        // The winning adapter has loaded: LOADED, then onAdReady tells the publisher.
        notifyLoadSuccess()
    }

    override fun onAdReady() {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadSucceeded(it)
            }
        }
    }

    override fun onFetchCompleted() {
        // A NativeAdManager is created only while the context is still held. Otherwise ad keeps
        // its previous value.
        mContextRef.get()?.also {
            ad = NativeAdManager(it, mMediationServerConfig, this)
        }
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        notifyLoadFailed(errorCode)
    }

    /**
     * The size argument is ignored, because native loads always pass the default width and height
     * from AdSettings to the base loader.
     */
    override suspend fun loadAd(adSize: AdSize?) {
        super.loadAd(AdSettings.defaultSize().run { AdSize(width, height) })
    }

    /**
     * A loaded event from the manager reaches the publisher as an impression, carrying the ad
     * data, which may be null.
     */
    override fun onAdLoaded(bellalinAdData: BellalinAdData?) {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdImpression(it, bellalinAdData)
            }
        }
    }

    /**
     * The tracking map is delivered through the publisher's click callback.
     */
    override fun onAdTracked(map: HashMap<String, Any>) {
        (mPubListener as NativeAd.NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdClicked(it, map)
            }
        }
    }

    // Start main APIs
    fun attachContainer(nativeAdContainer: BellalinNativeAdContainer) {
        (ad as? NativeAdManager)?.recycleAd(nativeAdContainer)
    }

    fun showAd(nativeAdContainer: BellalinNativeAdContainer) {
        // Rendering happens only when the state machine accepts a show event (LOADED, or RENDERED
        // again for a new container), which moves it to RENDERED. Otherwise the call does nothing.
        if (stateMachine.transition(AdEvent.EVENT_AD_SHOW_CALLED)) {
            (ad as? NativeAdManager)?.renderAd(nativeAdContainer)
        }
    }
}
