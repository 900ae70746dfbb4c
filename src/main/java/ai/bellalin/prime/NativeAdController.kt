package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.NativeAd
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.core.AdSettings

/**
 * Acts as its own VideoAdListener and forwards each video event to the publisher's
 * NativeAdCallbacks.
 */
class NativeAdController: AdStateMachine<NativeAd>(), AdStateMachine.VideoAdListener {
    companion object {
        val TAG3 = NativeAdController::class.java.simpleName
    }
    override fun getAdFormat(): AdType {
        return AdType.NATIVE
    }

    /**
     * Reported to the publisher as leaving the app. The click itself arrives through onAdTracked.
     */
    override fun onAdClicked2() {
        (pubListener as NativeAdCallbacks).apply {
            // Throws if pubListener is not a NativeAdCallbacks. Nothing is sent once nativeRef no
            // longer holds the NativeAd.
            nativeRef.get()?.also {
                this.onUserLeftApplication(it)
            }
        }
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadFailed(it, requestStatus)
            }
        }
    }

    /**
     * Fetch and load failures both reach the publisher as onAdLoadFailed.
     */
    override fun onLoadFailed2(requestStatus: BellalinAdRequestStatus) {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadFailed(it, requestStatus)
            }
        }
    }

    override fun onAdDismissed() {
    }

    override fun onAdDisplayFailed() {
    }

    override fun onAdDisplayed() {
    }

    override fun onVideoCompleted() {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoCompleted(it)
            }
        }
    }

    override fun onVideoPaused() {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoPaused(it)
            }
        }
    }

    override fun onVideoResumed() {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoResumed(it)
            }
        }
    }

    override fun onVideoStarted() {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onVideoStarted(it)
            }
        }
    }

    override fun onReady() {
        // Readiness triggers the request itself.
        fireRequest()
    }

    override fun onAdReady() {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdLoadSucceeded(it)
            }
        }
    }

    override fun onFetchCompleted() {
        // A NativeAdManager is created only while the context is still held. Otherwise mAdObject
        // keeps its previous value.
        contextRef.get()?.also {
            mAdObject = NativeAdManager(it, meditionConfig, this)
        }
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        notifyLoadFailed(errorCode)
    }

    override suspend fun loadAd(adSize: AdSize?) {
        // The adSize argument is not used, and every fetch uses AdSettings.defaultSize().
        fetch(AdSettings.defaultSize().run { AdSize(width, height) })
    }

    /**
     * Sent to the publisher as an impression. Load success comes from onAdReady instead.
     */
    override fun onAdLoaded(bellalinAdData: BellalinAdData?) {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdImpression(it, bellalinAdData)
            }
        }
    }

    override fun onAdTracked(map: HashMap<String, Any>) {
        (pubListener as NativeAdCallbacks).apply {
            nativeRef.get()?.also {
                this.onAdClicked(it, map)
            }
        }
    }

    // Start main APIs
    fun attachContainer(nativeAdContainer: BellalinNativeAdContainer) {
        (mAdObject as NativeAdManager).recycleAd(nativeAdContainer)
    }

    fun showAd(nativeAdContainer: BellalinNativeAdContainer) {
        // Rendering happens only when the state machine accepts a show event. Otherwise the call
        // does nothing.
        if (stateMachine.canHandle(AdEvent.EVENT_AD_SHOW_CALLED)) {
            (mAdObject as NativeAdManager).renderAd(nativeAdContainer)
        }
    }
}
