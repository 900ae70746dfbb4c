/*
 * Holds shared constants and helpers for the AppLovin adapters, plus one piece of mutable state,
 * sdkKey. The helpers read a zone id from line-item JSON, turn a numeric error code into a
 * readable message, read the SDK key from network JSON and check the app manifest's meta-data for
 * a key. Each helper returns a fallback (an empty string, null or false) instead of throwing.
 */
package ai.bellalin.mediation.adapters.applovin

import ai.bellalin.core.LogConfig
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration

import android.content.pm.PackageManager

object AppLovinUtils {
    const val BANNER_WIDTH = 320
    const val BANNER_HEIGHT = 50

    const val LEADER_WIDTH = 728
    const val LEADER_HEIGHT = 90
    const val ZONE_ID = "ZONE_ID"
    const val BANNER_SIZE = "Banner Size"
    const val ACTIVITY_CONTEXT = "Activity context"
    const val SDK_NOT_ADDED = "AppLovin SDK not added"
    const val SDK_KEY = "SDK_KEY"
    /**
     * Set only by getSDKKeyFromConfig when the network config has the key; otherwise it keeps
     * whatever value it held before.
     */
    var sdkKey: String? = null
    private const val APP_LOVIN_MANIFEST_SDK_KEY = "applovin.sdk.key"

    fun getZoneId(adapterConfig: AdapterAdConfiguration): String {
        val config = adapterConfig.mLineItemConfig
        // Returns an empty string, not null, when the key is absent, so callers must treat an
        // empty result as a missing zone id.
        return if (config.has(ZONE_ID)) config.optString(ZONE_ID) else ""
    }

    /**
     * Codes not listed below leave the message null: 204 returns No Fill, while 0 returns null.
     */
    fun getErrorMessageFromErrorCodes(errorCode: Int): String? {
        var errorMessage: String? = null
        when (errorCode) {
            204 -> errorMessage = "No Fill"
            -1001 -> errorMessage = "Fetch Timeout"
            -1009 -> errorMessage = "No Network"
            -800 -> errorMessage = "Invalid Response"
            -1 -> errorMessage = "Unspecified error"
            -22 -> errorMessage = "SDK Disabled"
            -900 -> errorMessage = "Invalid Url"
            -200 -> errorMessage = "Unable to precache resources"
            -201 -> errorMessage = "Unable to precache image resources"
            -202 -> errorMessage = "Unable to precache video resources"
            -300 -> errorMessage = "Incentivized no ad  preloaded"
            -400 -> errorMessage = "Incentivized unknown server error"
            -500 -> errorMessage = "Incentivized server timeout"
            -600 -> errorMessage = "Incentivized user closed video"
            -7 -> errorMessage = "Invalid Zone"
            -6 -> errorMessage = "Unable to render ad"
            -8 -> errorMessage = "Invalid Ad Token"
        }
        return errorMessage
    }

    fun getSDKKeyFromConfig(adapterConfig: AdapterSdkConfiguration): String? {
        val networkConfig = adapterConfig.mNetworkConfig
        // Returns null without touching sdkKey when the key is absent, so an earlier cached value
        // survives.
        if (!networkConfig.has(SDK_KEY)) return null
        sdkKey = networkConfig.optString(SDK_KEY)
        return sdkKey
    }

    fun isSDKKeyPresentInManifest(adapterConfig: AdapterSdkConfiguration): Boolean {
        var isPresent = false
        // A failed package lookup is logged and the method returns false, just as it does when
        // there is no meta-data bundle or the key's value is null or empty.
        try {
            val ai = adapterConfig.mContext.packageManager
                .getApplicationInfo(adapterConfig.mContext.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            if (bundle != null) {
                val sdkKeyName = bundle.getString(APP_LOVIN_MANIFEST_SDK_KEY)
                isPresent = !sdkKeyName.isNullOrEmpty()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogConfig.logger.log(
                LogConfig.LogLevel.ERROR,
                "AppLovin SDK Key", e.message ?: "Error in getting applovin sdk key"
            )
        }
        return isPresent
    }
}
