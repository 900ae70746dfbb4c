/*
 * Base for native adapters: they render into a BellalinNativeAdContainer and later recycle that
 * same container.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.containers.BellalinNativeAdContainer

abstract class BellalinBaseNativeAdapter:BellalinBaseAdAdapter<BellalinNativeAdapterListener> {

    override var adapterListener: BellalinNativeAdapterListener? = null

    abstract fun render(nativeAdContainer: BellalinNativeAdContainer)

    abstract fun recycle(nativeAdContainer: BellalinNativeAdContainer)

    /**
     * Clears adapterListener through the interface default.
     */
    override fun invalidate() {
        super.invalidate()
    }

}
