/*
 * Base for splash adapters, which build their ad view from an AdViewConfiguration.
 */
package ai.bellalin.sdk.adapters

import android.view.View

abstract class BellalinBaseSplashAdapter:BellalinBaseAdAdapter<BellalinSplashAdapterListener> {

    override var adapterListener: BellalinSplashAdapterListener? = null

    abstract fun getSplashAdView(adViewConfiguration: AdViewConfiguration): View?

    override fun invalidate() {
        // Clears adapterListener through the interface default.
        super.invalidate()
    }

}
