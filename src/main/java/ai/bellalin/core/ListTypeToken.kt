package ai.bellalin.core

/**
 * Type token for a list of values of the given class.
 *
 * @param <E> class type
 */
class ListTypeToken<E>(
    valueProvider: ValueProvider<List<E>>,
    valueClass: Class<E>
) : ValueProviderHolder<List<E>>(valueProvider) {
    val valueClass: Class<E> = valueClass
    /**
     * Not cached: each read calls valueProvider.get().
     */
    val list: List<E>
        get() = getValueProvider().get()
}
