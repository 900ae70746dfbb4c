/*
 * Supplies the configuration manager with its product-specific parts: parsing and defaults come
 * from ConfigFactory, alongside the six service types it handles, version and id strings, and the
 * backing store. storage holds the PrimeStorage from the most recent openStore call and stays null
 * until openStore runs.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.core.ConfigManager
import ai.bellalin.core.ConfigStore
import ai.bellalin.core.ServiceType
import android.content.Context
import org.json.JSONObject

object PrimeModule : ConfigManager() {
    var storage: PrimeStorage? = null

    override fun parseConfig(configType: ServiceType, configJson: JSONObject): Config? {
        return ConfigFactory.parseConfig(configType, configJson)
    }

    override fun getDefaultConfig(configType: ServiceType): Config {
        return ConfigFactory.createConfig(configType)
    }

    override fun getConfigTypes(): Array<ServiceType> = arrayOf(
        ServiceType.TYPE_ROOT,
        ServiceType.TYPE_MEDIATION_SERVER,
        ServiceType.TYPE_SIGNALS,
        ServiceType.TYPE_MEDIATION_CLIENT,
        ServiceType.TYPE_RENDER,
        ServiceType.TYPE_ANALYTICS
    )

    /**
     * Reports the version of PrimeProductInfo, while getAppId returns a fixed string.
     */
    override fun getAppVersion(): String = PrimeProductInfo.version

    override fun getAppId(): String = "1.0.0"

    override fun openStore(context: Context, prefName: String): ConfigStore =
        PrimeStorage(context, prefName).also {
            storage = it
        }

    /**
     * Maps a type's string value back to its ServiceType; a string that matches none of the six
     * types from getConfigTypes throws IllegalArgumentException instead of returning a default.
     */
    override fun parseType(type: String): ServiceType {
        return when (type) {
            ServiceType.TYPE_SIGNALS.value -> ServiceType.TYPE_SIGNALS
            ServiceType.TYPE_RENDER.value -> ServiceType.TYPE_RENDER
            ServiceType.TYPE_MEDIATION_CLIENT.value -> ServiceType.TYPE_MEDIATION_CLIENT
            ServiceType.TYPE_MEDIATION_SERVER.value -> ServiceType.TYPE_MEDIATION_SERVER
            ServiceType.TYPE_ANALYTICS.value -> ServiceType.TYPE_ANALYTICS
            ServiceType.TYPE_ROOT.value -> ServiceType.TYPE_ROOT
            else -> throw IllegalArgumentException("No Matching value for config $type")
        }
    }

}
