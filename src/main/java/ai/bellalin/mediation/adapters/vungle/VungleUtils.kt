/*
 * Reads Vungle settings from adapter configurations. It takes the app id from the network config,
 * the placement id from the line-item config under REFERENCE_ID, and the ad markup by
 * Base64-decoding it to UTF-8 text.
 */
package ai.bellalin.mediation.adapters.vungle

import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import android.util.Base64
import kotlin.text.Charsets

object VungleUtils {
    const val APP_ID = "APP_ID"
    const val PLACEMENT_ID = "REFERENCE_ID"
    const val SDK_NOT_FOUND = "Vungle SDK is not added"

    /**
     * Returns null only when the key is absent; a present key yields optString's value.
     */
    fun getAppId(adapterConfig: AdapterSdkConfiguration): String? {
        val config = adapterConfig.mNetworkConfig
        return if (config.has(APP_ID)) {
            config.optString(APP_ID)
        } else null
    }

    fun getPlacementId(adapterConfig: AdapterAdConfiguration): String? {
        val config = adapterConfig.mLineItemConfig
        return if (config.has(PLACEMENT_ID)) {
            config.optString(PLACEMENT_ID)
        } else null
    }

    /**
     * Any failure, such as mAdMarkup not being a String or invalid Base64, returns null instead of
     * throwing.
     */
    fun getAdMarkup(adapterConfig: AdapterAdConfiguration): String? {
        return try {
            val markup = adapterConfig.mAdMarkup as String
            String(Base64.decode(markup, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
