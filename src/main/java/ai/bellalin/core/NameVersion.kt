/*
 * Holds a name and a version; displayVersion returns version unchanged.
 */
package ai.bellalin.core

open class NameVersion(val name: String, val version: String) {

    val displayVersion: String
        get() = version
}
