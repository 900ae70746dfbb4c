package ai.bellalin.core

/**
 * Holds a replaceable ValueProvider. setRuleConstructor swaps it for later getRuleConstructor
 * calls.
 */
open class RuleHolder<T>(
    ruleConstructor: ValueProvider<T>
) {
    private var ruleConstructor: ValueProvider<T>

    init {
        this.ruleConstructor = ruleConstructor
    }

    fun getRuleConstructor(): ValueProvider<T>  {
        return ruleConstructor
    }

    fun setRuleConstructor(constructor: ValueProvider<T> ) {
        ruleConstructor = constructor
    }
}
