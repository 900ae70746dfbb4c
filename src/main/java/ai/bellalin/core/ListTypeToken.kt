package ai.bellalin.core

/**
 * Type token for a list of values of the given class.
 *
 * @param <E> class type
 */
class ListTypeToken<E>(
    constructor: ValueProvider<List<E>>,
    valueClass: Class<E>
) : RuleHolder<List<E>>(constructor) {
    val valueClass: Class<E> = valueClass
    /**
     * Not cached: each read calls ruleConstructor.get().
     */
    val list: List<E>
        get() = getRuleConstructor().get()
}
