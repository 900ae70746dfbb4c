/*
 * Base for rewarded adapters, which show an ad once it reports ready.
 */
package ai.bellalin.sdk.adapters


abstract class BellalinBaseRewardedAdapter: BellalinBaseAdAdapter<BellalinRewardedAdapterListener> {

    override var adapterListener: BellalinRewardedAdapterListener? = null

    abstract fun isReady(): Boolean

    abstract fun show()

    /**
     * Clears adapterListener through the interface default.
     */
    override fun invalidate() {
        super.invalidate()
    }

}
