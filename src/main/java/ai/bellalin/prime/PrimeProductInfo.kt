/*
 * Names the SDK; getSdkVersion and getProductInfo both return the name, a hyphen, then
 * displayVersion.
 */
package ai.bellalin.prime

import ai.bellalin.core.NameVersion

object PrimeProductInfo : NameVersion("bellalin", "p-a-1.0.0-beta14") {
    fun getSdkVersion(): String = "$name-$displayVersion"

    fun getProductInfo(): String = getSdkVersion()
}
