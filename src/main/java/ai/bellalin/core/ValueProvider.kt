package ai.bellalin.core

/**
 * Provides a value of the given type.
 *
 * @param <T> generic type
 */
interface ValueProvider<out T> {
    /**
     * ListTypeToken calls this again on every read of its list.
     */
    fun get(): T
}
