/*
 * Keeps a single swappable ValueProvider; the constructor's provider is stored in init and
 * returned until a setValueProvider call replaces it.
 */
package ai.bellalin.core

/**
 * Holds a replaceable ValueProvider. setValueProvider swaps it for later getValueProvider
 * calls.
 */
open class ValueProviderHolder<T>(
    valueProvider: ValueProvider<T>
) {
    private var valueProvider: ValueProvider<T>

    init {
        this.valueProvider = valueProvider
    }

    fun getValueProvider(): ValueProvider<T>  {
        return valueProvider
    }

    fun setValueProvider(provider: ValueProvider<T> ) {
        valueProvider = provider
    }
}
