/*
 * Splash ad callbacks: extends AdListener with empty, overridable display and dismiss hooks.
 */
package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinSplash
import ai.bellalin.prime.AdListener

open class BellalinSplashAdListener : AdListener<BellalinSplash>() {

    open fun onAdDisplayed(ad: BellalinSplash) {
    }

    open fun onAdDismissed(ad: BellalinSplash) {
    }
}
