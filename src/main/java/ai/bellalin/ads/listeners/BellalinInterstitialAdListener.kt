package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.prime.AdListener

open class BellalinInterstitialAdListener : AdListener<BellalinInterstitial>() {

    open fun onAdDisplayFailed(ad: BellalinInterstitial) {
    }

    open fun onAdDisplayed(ad: BellalinInterstitial) {
    }

    open fun onAdDismissed(ad: BellalinInterstitial) {
    }

    /**
     * For a rewarded ad: the reply's rewards, or else the network adapter's. Rewards may be null,
     * and their keys and values are untyped.
     */
    open fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) {
    }
}
