/*
 * Keeps service configs as JSON strings in a named KeyValueStore, keyed by ServiceType value, with
 * last-attempted and last-updated timestamps stored under suffixed keys. Subclasses supply
 * parseConfig, which loadConfigs uses to turn each stored non-empty string back into a Config.
 * isExpired measures against SystemClock.elapsedRealtime, so attempt timestamps only compare
 * correctly if they are written in that time base.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.Config

import android.content.Context
import android.os.SystemClock

import org.json.JSONObject

abstract class ConfigStore(context: Context, prefName: String) {
    val attemptedTsSuffix = "_last_attempted_ts"
    val updatedTsSuffix = "_last_updated_ts"
    var prefs: KeyValueStore = KeyValueStore.getInstance(context, prefName)

    abstract fun parseConfig(configType: ServiceType, configJson: JSONObject): Config?

    fun getLastAttemptedTs(configType: ServiceType): Long {
        return prefs.getValue("${configType.value}$attemptedTsSuffix", 0L) as Long
    }

    fun setLastAttemptedTs(configType: ServiceType, timestamp: Long) {
        prefs.put("${configType.value}$attemptedTsSuffix", timestamp)
    }

    fun clear() {
        prefs.clear()
    }

    fun hasConfig(configType: ServiceType): Boolean {
        return prefs.contains(configType.value)
    }

    fun getLastUpdatedTs(configType: ServiceType): Long {
        return prefs.getValue("${configType.value}$updatedTsSuffix", 0L) as Long
    }

    fun putConfig(configType: ServiceType, config: String, lastUpdatedTs: Long? = null) {
        prefs.put(configType.value, config)
        // The updated timestamp is written only when one is passed; null leaves any earlier value
        // in place.
        lastUpdatedTs?.let {
            prefs.put("${configType.value}$updatedTsSuffix", lastUpdatedTs)
        }
    }

    fun isExpired(configType: ServiceType, expiryTimeInMillis: Long): Boolean {
        // A type never attempted reads 0, so it counts as expired once uptime passes the expiry;
        // with an attempt at 20000, expiry 60000 and uptime 90000, 80000 < 90000 means expired.
        return getLastAttemptedTs(configType) + expiryTimeInMillis < SystemClock.elapsedRealtime()
    }

    fun loadConfigs(configList: Array<ServiceType>): HashSet<Config> {
        val configSet = HashSet<Config>()
        for (configType in configList) {
            val adConfigString = prefs.getValue(configType.value, "") as String
            if (adConfigString.isNotEmpty()) {
                // Malformed JSON makes the JSONObject constructor throw out of this method.
                val adConfig = parseConfig(configType, JSONObject(adConfigString))
                adConfig?.let { configSet.add(it) }
            }
        }
        return configSet
    }
}
