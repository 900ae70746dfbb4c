/*
 * Base for banner adapters that supply a view and say whether impressions are handled here.
 */
package ai.bellalin.sdk.adapters

import android.view.View

abstract class BellalinBaseBannerAdapter:BellalinBaseAdAdapter<BellalinBannerAdapterListener> {

    override var adapterListener: BellalinBannerAdapterListener? = null

    abstract fun getBannerView(): View?

    abstract fun shouldHandleImpressionByBellalin(): Boolean

    /**
     * Delegates to the interface default, which clears adapterListener.
     */
    override fun invalidate() {
        super.invalidate()
    }
}
