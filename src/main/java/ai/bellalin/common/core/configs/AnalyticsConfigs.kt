/*
 * Analytics service config made of a session length and an events block with an endpoint and retry
 * timing, serialized by a JsonConverter built per call. Validation needs the base check, a
 * non-null events block, a non-empty url and no negative retry numbers.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ServiceType
import org.json.JSONObject

@KeepFieldsAndConstructors
class AnalyticsConfigs : Config(ServiceType.TYPE_ANALYTICS) {
    /**
     * 30L * 60 * 1000 gives 1,800,000, and isValid never checks this value.
     */
    var sessionLength: Long = 30L * 60 * 1000
    var event: Events? = Events()

    @KeepFieldsAndConstructors
    class Events {
        var url: String = "https://we.sdk-service.example/analyticsEvent"
        var maxRetries: Int = 2
        var retryInterval: Long = 1000L * 60
        var retryTimeOut: Long = 1000L * 10

        val isValid
            get() = url.isNotEmpty() &&
                     maxRetries >= 0 &&
                     retryInterval >= 0 &&
                     retryTimeOut >= 0
    }

    override fun isValid(): Boolean {
        if (!super.isValid()) return false
        return event?.isValid ?: false
    }

    override fun toJson(): JSONObject? = Companion.converter.toJson(this)

    override fun getType(): String =
        ServiceType.TYPE_ANALYTICS.value

    companion object {
        // A fresh converter is created on every access.
        val converter: JsonConverter<AnalyticsConfigs>
            get() = JsonConverter()
    }
}
