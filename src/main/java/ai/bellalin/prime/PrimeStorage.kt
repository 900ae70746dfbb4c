/*
 * Config store that parses stored JSON through ConfigFactory, the same parser PrimeModule uses.
 */
package ai.bellalin.prime

import ai.bellalin.common.configs.Config
import ai.bellalin.core.ConfigStore
import ai.bellalin.core.ServiceType
import android.content.Context
import org.json.JSONObject

class PrimeStorage(context: Context, sharedPrefName: String) :
    ConfigStore(context, sharedPrefName) {
    override fun parseConfig(configType: ServiceType, configJson: JSONObject): Config? {
        return ConfigFactory.parseConfig(configType, configJson)
    }

    /**
     * Sets only the mediation server's last-attempted timestamp to zero; other service types keep
     * theirs.
     */
    fun resetMediationServer() {
        setLastAttemptedTs(ServiceType.TYPE_MEDIATION_SERVER, 0L)
    }
}
