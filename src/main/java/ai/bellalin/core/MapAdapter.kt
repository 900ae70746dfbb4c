/*
 * Wraps a provider of maps so callers can get a map from it and read or write entries by key;
 * createMap casts the provided map to mutable and passes a null through.
 */
package ai.bellalin.core

internal class MapAdapter<K, V>(
    valueProvider: ValueProvider<Map<K, V>?>,
    val valueClass: Class<*>
) : ValueProviderHolder<Map<K, V>>(valueProvider as ValueProvider<Map<K, V>>) {

    fun lookup(key: K, map: Map<K, V>): V? {
        return map[key]
    }

    fun createMap(): MutableMap<K, V>? {
        return getValueProvider().get() as MutableMap<K, V>?
    }

    fun putEntry(key: K, value: V, map: MutableMap<K, V>) {
        map[key] = value
    }
}
