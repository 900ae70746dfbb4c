/*
 * Connects the interstitial and rewarded ad managers to the publisher's interstitial callbacks, on
 * top of AdController's load and state-machine logic. Once a fetch completes, onFetchCompleted
 * stores either a RewardedManager or an InterstitialAdManager in ad, chosen by rewardedVideo, and
 * show() casts ad back using the same flag. show() fires EVENT_AD_SHOW_CALLED and starts a show
 * timeout that onAdDisplayed or onAdDisplayFailed stops. Dismissal and display failure both send
 * EVENT_AD_DISMISS and ask the manager for a new ad.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.core.AdSettings
import ai.bellalin.core.FiniteStateMachine
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel

/**
 * Forwards interstitial and rewarded manager callbacks to the publisher's BellalinInterstitial
 * callbacks. pubListener must be InterstitialCallbacks, and each callback is skipped once the weak
 * reference to the interstitial is cleared.
 */
internal class InterstitialAdapter : AdController<BellalinInterstitial>(), InterstitialAdManager.InterstitialListener,
    RewardedManager.RewardedListener {
    companion object {
        private val TAG: String = InterstitialAdapter::class.java.simpleName
    }

    /**
     * Load success from either manager: the state moves to LOADED (so show() is accepted) and
     * onAdReady tells the publisher.
     */
    override fun onAdLoaded() {
        notifyLoadSuccess()
    }

    /**
     * This overload reports an impression: it passes adData on to the publisher's onAdImpression.
     */
    override fun onAdLoaded(adData: BellalinAdData?) {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onAdImpression(weakRefAd, adData)
        }
    }

    /**
     * A manager click reaches the publisher as onUserLeftApplication; the publisher's onAdClicked
     * comes from onAdTracked instead.
     */
    override fun onAdClicked() {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onUserLeftApplication(weakRefAd)
        }
    }

    /**
     * The tracking map is handed to the publisher's onAdClicked as the click payload.
     */
    override fun onAdTracked(map: HashMap<String, Any>) {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val ad = adListener.interstitialRef.get()
        if (ad != null) {
            adListener.onAdClicked(ad, map)
        }
    }

    /**
     * Fetch failures reach the publisher through the same onAdLoadFailed as load failures.
     */
    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onAdLoadFailed(weakRefAd, requestStatus)
        }
    }

    /**
     * Same publisher callback as onFetchFailed, so both failure kinds look alike to the publisher.
     */
    override fun onLoadFailed(requestStatus: BellalinAdRequestStatus) {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onAdLoadFailed(weakRefAd, requestStatus)
        }
    }

    // Fullscreen ads are always loaded with the device screen size
    override suspend fun loadAd(adSize: AdSize?) {
        // The requested size is ignored; for example, a 1080x2400 screen loads AdSize(1080, 2400)
        // even when adSize is null.
        val screenSize = AdSettings.screenSize()
        super.loadAd(AdSize(screenSize.width, screenSize.height))
    }
    override fun getAdFormat(): AdType = AdType.INTERSTITIAL

    override fun onAdDismissed() {

        // The state changes before the publisher hears of the dismissal, so from STATE_RENDERED
        // the adapter is already back in STATE_CREATED.
        stateMachine.transition(AdEvent.EVENT_AD_DISMISS)


        val weakRefAd = (this.mPubListener as BellalinInterstitial.InterstitialCallbacks).interstitialRef.get()
        if (weakRefAd != null) {
            (this.mPubListener as BellalinInterstitial.InterstitialCallbacks).onAdDismissed(weakRefAd)
        }
        // Starts fetching the next ad; skipped when no manager has been built.
        this.ad?.requestAds()

    }

    override fun onAdDisplayed() {

        // Stops the timer started in show(), so its handler cannot report a display failure after
        // a successful display.
        requestTimeouts.stopTimer(TimeoutScenario.SHOW)

        LogConfig.logger.log(
            LogLevel.DEBUG, TAG,
            "Bellalin Fullscreen Ad Displayed Successfully"
        )

        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val ad = adListener.interstitialRef.get()
        if (ad != null) {
            adListener.onAdDisplayed(ad)
        }
    }

    override fun onAdDisplayFailed() {

        // Also runs when the show timeout itself fires, since the timeout handler calls this
        // method.
        requestTimeouts.stopTimer(TimeoutScenario.SHOW)

        // Here the replacement request comes before the state change, the reverse of
        // onAdDismissed.
        this.ad?.requestAds()

        // Reuses the dismissal event, so a failed show resets state the same way a dismissal does.
        stateMachine.transition(AdEvent.EVENT_AD_DISMISS)

        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val ad = adListener.interstitialRef.get()
        if (ad != null) {
            adListener.onAdDisplayFailed(ad)
        }
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        // Goes through the base class's notifyLoadFailed rather than straight to the publisher.
        this.notifyLoadFailed(errorCode)
    }

    override fun onAdReady() {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onAdLoadSucceeded(weakRefAd)
        }
    }

    override fun onFetchCompleted() {
        // A manager needs a live Context; if the weak reference was cleared, ad keeps its previous
        // value.
        val context = mContextRef.get()
        if (context != null) {
            // 1. If it is a rewarded-interstitial video ad:
            if (rewardedVideo) {
                // Passing this as the listener routes the manager's callbacks to the methods of
                // this class.
                ad = RewardedManager(context, mMediationServerConfig, this)
            } else {
                // 2. If it is a regular interstitial ad:
                ad = InterstitialAdManager(context, mMediationServerConfig, this)
            }
        }
    }

    override fun onRewardsUnlocked(rewards: Map<Any, Any>?) {
        val adListener = this.mPubListener as BellalinInterstitial.InterstitialCallbacks
        val weakRefAd = adListener.interstitialRef.get()
        if (weakRefAd != null) {
            adListener.onRewardsUnlocked(weakRefAd, rewards)
        }

    }

    //Overridden FSM implementation
    override fun initStateMachine(finiteStateMachine: FiniteStateMachine<AdState, AdEvent>) {
        super.initStateMachine(finiteStateMachine)
        // Without this transition, EVENT_AD_DISMISS would have no path out of STATE_RENDERED.
        finiteStateMachine.addTransition(AdState.STATE_RENDERED,AdEvent.EVENT_AD_DISMISS, AdState.STATE_CREATED)
    }
    /**
     * False until a manager exists; after that, the manager's isRenderable() decides.
     */
    fun isAdReady(): Boolean {
        return this.ad?.isRenderable() ?: false
    }

    fun show() {
        //Logging
        LogConfig.logger.log(
            LogLevel.DEBUG, TAG,
            "Bellalin Fullscreen Ad Show called")

        val event = AdEvent.EVENT_AD_SHOW_CALLED
        // Only logs; the transition below decides whether showing goes ahead.
        checkShowEvent(event)
        // When EVENT_AD_SHOW_CALLED is not allowed from the current state, the transition returns
        // false and no timer starts and nothing is shown.
        if(stateMachine.transition(event)) {
            // The interstitial client config must be non-null here; if neither display callback
            // stops the timer in time, the timeout counts as a display failure.
            requestTimeouts.startTimer(
                TimeoutScenario.SHOW,
                mMediationClientConfig.interstitial!!.showTimeOut
            ) {
                //Logging
                LogConfig.logger.log(
                    LogLevel.DEBUG, TAG,
                    "Bellalin Fullscreen Ad Failed to show due to show timeout"
                )
                onAdDisplayFailed()
            }

            // The cast matches the type created in onFetchCompleted as long as rewardedVideo has
            // not changed since.
            if (this.rewardedVideo) {
                (this.ad as RewardedManager).showAd()
            } else {
                (this.ad as InterstitialAdManager).showAd()
            }
        }
    }

    /**
     * Logs at ERROR level and nothing else: outside STATE_LOADED it logs the load-first message,
     * otherwise for EVENT_AD_SHOW_CALLED it logs the wait message.
     */
    fun checkShowEvent(event: AdEvent) {
        if(stateMachine.currentState != AdState.STATE_LOADED) {
            LogConfig.logger.log(
                LogLevel.ERROR,
                "[Bellalin]",
                "load() must be called and given the onAdLoadSucceeded callback before trying to show the ad"
            )
        } else if (event == AdEvent.EVENT_AD_SHOW_CALLED) {
            LogConfig.logger.log(
                LogLevel.ERROR,
                "[Bellalin]",
                "Ad Show has been called. Please wait for the ad lifecycle to complete."
            )
        }
    }
}
