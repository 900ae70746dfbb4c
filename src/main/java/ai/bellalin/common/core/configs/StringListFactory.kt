/*
 * Supplies a new empty string list per get call, registered for each ad unit's hbNetworks.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueProvider

class StringListFactory : ValueProvider<List<String>> {
    override fun get(): List<String> {
        return newStringList()
    }

    fun newStringList(): List<String> {
        return ArrayList<String>()
    }
}
