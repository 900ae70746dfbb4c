package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinSplash
import ai.bellalin.prime.AdListener2

/**
 * Empty default bodies; override only the display or dismissal events needed.
 */
open class BellalinSplashAdListener : AdListener2<BellalinSplash>() {

    open fun onAdDisplayed(ad: BellalinSplash) {
    }

    open fun onAdDismissed(ad: BellalinSplash) {
    }
}
