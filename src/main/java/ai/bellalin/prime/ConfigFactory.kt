/*
 * Maps each ServiceType to its Config class. createConfig builds an empty instance, and for the
 * root config it picks an endpoint by build type. parseConfig turns JSON into an instance through
 * each type's converter. Both throw IllegalArgumentException for any type they do not list.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.AnalyticsConfigs
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ServiceType
import ai.bellalin.core.UserInfo
import org.json.JSONObject

internal class ConfigFactory {

    companion object {

        fun createConfig(configType: ServiceType): Config {
            // Every branch of the when either assigns config or throws, so the return never sees
            // it uninitialised.
            lateinit var config: Config

            when (configType) {
                ServiceType.TYPE_ROOT -> {
                    // RootConfig.mockUrl, when set, takes the place of the configs endpoint.
                    if (UserInfo.getBuildType() === BaseBellalinInit.BellalinBuildType.CN) {
                        config = RootConfig(RootConfig.mockUrl ?: "https://wc.cn-service.example/configs")
                    } else {
                        config = RootConfig(RootConfig.mockUrl ?: "https://wc.service.example/configs")
                    }
                }
                ServiceType.TYPE_MEDIATION_CLIENT -> config = MediationClientConfig()
                ServiceType.TYPE_MEDIATION_SERVER -> config = MediationServerConfig()

                ServiceType.TYPE_RENDER -> config = RenderConfig()
                ServiceType.TYPE_ANALYTICS -> config = AnalyticsConfigs()
                ServiceType.TYPE_SIGNALS -> config = SignalsConfig()
                else -> throw IllegalArgumentException()
            }

            return config
        }

        /**
         * Returns null if the converter produces none. MEDIATION_SERVER builds a new schema on
         * every call, and MEDIATION_CLIENT and ANALYTICS each create a fresh generic
         * JsonConverter, while the other types reuse their class's converter.
         */
        fun parseConfig(configType: ServiceType, jsonObject: JSONObject): Config? {
            return when (configType) {
                ServiceType.TYPE_ROOT -> RootConfig.converter.fromJSON(jsonObject, RootConfig::class.java)

                ServiceType.TYPE_MEDIATION_SERVER -> MediationServerConfig.buildSchema().fromJSON(jsonObject, MediationServerConfig::class.java)

                ServiceType.TYPE_MEDIATION_CLIENT ->  JsonConverter<MediationClientConfig>().fromJSON(jsonObject, MediationClientConfig::class.java)
                ServiceType.TYPE_SIGNALS ->  SignalsConfig.converter.fromJSON(jsonObject, SignalsConfig::class.java)
                ServiceType.TYPE_ANALYTICS ->  JsonConverter<AnalyticsConfigs>().fromJSON(jsonObject, AnalyticsConfigs::class.java)
                ServiceType.TYPE_RENDER ->  RenderConfig.converter.fromJSON(jsonObject, RenderConfig::class.java)
                else -> throw IllegalArgumentException()
            }
        }

    }
}
