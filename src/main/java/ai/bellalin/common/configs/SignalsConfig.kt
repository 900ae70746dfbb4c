/*
 * Signals service config with cell and location switches, both off by default. It keeps the base
 * isValid and serializes through one JsonConverter shared in the companion.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ServiceType
import org.json.JSONObject

@KeepFieldsAndConstructors
class SignalsConfig : Config(ServiceType.TYPE_SIGNALS) {
    var cell: Boolean = false
    var location: Boolean = false

    override fun toJson(): JSONObject? = converter.toJson(this)
    override fun getType(): String =
        ServiceType.TYPE_SIGNALS.value
    companion object {
        val converter = JsonConverter<SignalsConfig>()
    }
}
