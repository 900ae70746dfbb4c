package ai.bellalin.sdk.adapters

/**
 * T ties load() and adapterListener to the listener type of one ad format.
 */
interface BellalinBaseAdAdapter<T: BellalinBaseAdapterListener> {

    fun load(adapterConfig: AdapterAdConfiguration, listener: T)

    var adapterListener: T?

    /**
     * Drops the listener, so the adapter reports nothing more.
     */
    fun invalidate() {
        adapterListener = null
    }
}
