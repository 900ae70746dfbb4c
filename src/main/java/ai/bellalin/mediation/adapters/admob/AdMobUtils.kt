/*
 * Reads AdMob settings from a mediation line item config.
 */
package ai.bellalin.mediation.adapters.admob

import ai.bellalin.sdk.adapters.AdapterAdConfiguration

object AdMobUtils {
    const val AD_UNIT_ID = "AD_UNIT_ID"

    /**
     * Reads the AdMob ad unit id from the "AD_UNIT_ID" key of the line item config. A missing key
     * gives null; a present one gives its string form, possibly empty.
     */
    fun getAdUnitId(adapterConfiguration: AdapterAdConfiguration): String? {
        val config = adapterConfiguration.mLineItemConfig
        // optString turns a non-string value into its text, so a number 123 gives "123".
        return if (config.has(AD_UNIT_ID)) config.optString(AD_UNIT_ID) else null
    }
}
