/*
 * Root service config holding SDK flags, retry settings, a URL and id switches, each with
 * defaults, serialized by a JsonConverter built on each call. isValid passes only when the base
 * check passes, every nested block is non-null, the url is valid and the retry values are not
 * negative.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ServiceType
import android.webkit.URLUtil
import org.json.JSONObject

@KeepFieldsAndConstructors
class RootConfig(defaultUrl: String?) : Config(ServiceType.TYPE_ROOT) {
    var sdk: Sdk? = Sdk()
    var retry: Retry? = Retry()
    var url: String? = defaultUrl
    val ids: IdParams? = IdParams()

    override fun toJson(): JSONObject? = Companion.converter.toJson(this)
    override fun getType(): String =
        ServiceType.TYPE_ROOT.value

    @KeepFieldsAndConstructors
    class Retry {
        /**
         * With the defaults, count 2 and interval 10,000 pass validation, and zero is also
         * accepted.
         */
        var count: Int = 2
        var interval: Int = 10_000
    }

    @KeepFieldsAndConstructors
    class Sdk {
        var disabled: Boolean = false
        var latest: String = ""
    }

    @KeepFieldsAndConstructors
    class IdParams {
        var o1: Boolean = true
        var um5: Boolean = true
        var gpid: Boolean = true
    }

    override fun isValid(): Boolean {
        if (!super.isValid()) return false
        val retry = retry ?: return false
        val sdk = sdk ?: return false
        val ids = ids ?: return false
        // A null url, such as when the constructor got null and nothing set one later, fails this
        // check.
        if (!URLUtil.isValidUrl(url)) return false

        return retry.count >= 0 && retry.interval >= 0
    }

    fun disableSDK(): Boolean {
        // A missing sdk block counts as not disabled.
        return sdk?.disabled ?: false
    }

    companion object
    {
        // A fresh converter is created on every access.
        val converter: JsonConverter<RootConfig>
            get() = JsonConverter()

        var mockUrl: String? = null
    }
}
