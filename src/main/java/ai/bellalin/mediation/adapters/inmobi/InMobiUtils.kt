/*
 * Reads InMobi keys from Bellalin configuration objects and decodes ad markup. The adapters call
 * getPlacementIdOrFail, which uses getPlacementId and turns a missing key (null) or an unreadable
 * value (-1) into an InvalidAdapterConfig load failure. getAccountId serves SDK init, and
 * getAdMarkup Base64-decodes a String markup. Every getter catches exceptions and returns null or
 * -1 instead of throwing.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdapterListener
import android.util.Base64

object InMobiUtils {
    internal const val PLACEMENT_ID = "PLACEMENT_ID"
    internal const val INVALID_MARKUP = "Invalid Ad Markup"
    internal const val BANNER_SIZE = "Banner Size"
    private const val KEY_ACCOUNT_ID = "ACCOUNT_ID"
    internal const val INVALID_ACCOUNT_ID = "The accountId is either missing or invalid."
    internal const val SDK_NOT_ADDED = "The InMobi SDK is not added."

    /**
     * Returns null both when the key is absent and when getString throws.
     */
    fun getAccountId(adapterConfig: AdapterSdkConfiguration): String? {
        val keys = adapterConfig.mNetworkConfig
        if (!keys.has(KEY_ACCOUNT_ID))  return null
        return try {
            keys.getString(KEY_ACCOUNT_ID)
        } catch (exp: Exception) {
            null
        }
    }

    /**
     * An absent key gives null, while a present value that getLong cannot read gives -1. A stored
     * placement id of -1 is therefore treated the same as a format error.
     */
    fun getPlacementId(adapterConfig: AdapterAdConfiguration): Long? {
        val keys = adapterConfig.mLineItemConfig
        if (!keys.has(PLACEMENT_ID))  return null
        return try {
            keys.getLong(PLACEMENT_ID)
        } catch (exp: Exception) {
            -1
        }
    }

    /**
     * The placement id for a load, or null once the load has been failed with the key reported
     * missing (absent) or badly formatted (-1 from getPlacementId).
     */
    fun getPlacementIdOrFail(adapterConfig: AdapterAdConfiguration, listener: BellalinBaseAdapterListener): Long? {
        val placementId = getPlacementId(adapterConfig)
        // For example, a missing key gives null and maps to INVALID_KEY. A value that getLong
        // cannot read gives -1 and maps to INVALID_KEY_FORMAT. Any other value returns at once
        // with no failure reported.
        val keyStatus = when (placementId) {
            null -> AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
            -1L -> AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY_FORMAT
            else -> return placementId
        }
        listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig(PLACEMENT_ID, keyStatus))
        return null
    }

    /**
     * A non-String markup fails the cast and input that is not valid Base64 makes decode throw.
     * Both cases return null, which the adapters report as InvalidAdMarkup.
     */
    fun getAdMarkup(adapterConfig: AdapterAdConfiguration): String? {
        return try {
            val adMarkup = (adapterConfig.mAdMarkup as String)
            val data = Base64.decode(adMarkup, Base64.DEFAULT)
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8, which matches the UTF-8
            // re-encoding done in the adapters' load calls.
            String(data)
        } catch (exp: Exception) {
            null
        }
    }
}
