/*
 * Banner ad callbacks: extends AdListener with empty, overridable collapse and expand hooks.
 */
package ai.bellalin.ads.listeners

import ai.bellalin.ads.BellalinBanner
import ai.bellalin.prime.AdListener

open class BellalinBannerAdListener : AdListener<BellalinBanner>() {

    open fun onAdCollapsed(ad: BellalinBanner) {
    }

    open fun onAdExpanded(ad: BellalinBanner) {
    }
}
