package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueProvider

class StringListFactory : ValueProvider {
    override fun get(): Any {
        // Returns a new empty list on every call, never a shared instance.
        return newStringList()
    }

    fun newStringList(): List<String> {
        return ArrayList<String>()
    }
}
