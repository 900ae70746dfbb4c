/*
 * Client-side mediation config holding a bid endpoint, a fetch timeout, id flags and nested blocks
 * for event reporting, banner, interstitial, native and splash ads. Each nested block has its own
 * isValid that rejects negative numbers. The outer isValid ANDs these after the base check and
 * turns any null block into false. Because of the url getter, callers never read an empty url.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ServiceType
import ai.bellalin.core.UserInfo
import org.json.JSONObject

@KeepFieldsAndConstructors
class MediationClientConfig : Config(ServiceType.TYPE_MEDIATION_CLIENT) {
    var includeIds: IdParams? = IdParams()

    // Falls back to the default endpoint of the current build type when empty.
    var url: String = ""
        get() {
            return field.ifEmpty {
                // The when has no else and covers CN and ROW. A new build type will not compile
                // here until it gets its own endpoint.
                when(UserInfo.getBuildType()) {
                    BaseBellalinInit.BellalinBuildType.CN -> "https://wa.sdk-service-cn.example/bid"
                    BaseBellalinInit.BellalinBuildType.ROW -> "https://wa.sdk-service.example/bid"
                }
            }
        }

    /**
     * The default of 60,000 is never validated.
     */
    var fetchTimeout: Int = 60_000
    var eventReporting: EventReporting? = EventReporting()
    var banner: BannerConfigs? = BannerConfigs()
    var interstitial: InterstitialConfigs? = InterstitialConfigs()
    var native: NativeConfigs? = NativeConfigs()
    var splash: SplashConfigs? = SplashConfigs()

    @KeepFieldsAndConstructors
    class IdParams {
        var o1: Boolean = true
        var um5: Boolean = true
        var gpid: Boolean = true
    }

    @KeepFieldsAndConstructors
    class EventReporting {
        var maxRetries: Int = 3
        var retryInterval: Long = 1000L * 15
        var retryTimeOut: Long = 1000L * 30

        val isValid
            get() = maxRetries >= 0 && retryInterval >= 0 && retryTimeOut >= 0
    }

    @KeepFieldsAndConstructors
    class BannerConfigs {
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 1000L * 5

        val isValid
            get() = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
    }

    @KeepFieldsAndConstructors
    class InterstitialConfigs {
        /**
         * Interstitial defaults to a batch size of 2, while the other formats default to 1. A
         * batch size of zero still passes validation.
         */
        var windowBatchSize: Int = 2
        var s2sRenderTimeOut: Long = 1000L * 10
        var showTimeOut: Long = 1000L * 10

        val isValid
            get() = windowBatchSize >= 0 && s2sRenderTimeOut >= 0 && showTimeOut >= 0
    }

    @KeepFieldsAndConstructors
    class NativeConfigs {
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 1000L * 30

        val isValid
            get() = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
    }

    @KeepFieldsAndConstructors
    class SplashConfigs {
        var windowBatchSize: Int = 1
        var s2sRenderTimeOut: Long = 1000L * 10

        val isValid
            get() = windowBatchSize >= 0 && s2sRenderTimeOut >= 0
    }

    override fun getType(): String =
        ServiceType.TYPE_MEDIATION_CLIENT.value

    override fun toJson(): JSONObject? = Companion.converter.toJson(this)

    override fun isValid(): Boolean {
        if (!super.isValid()) return false
        // Each "?: return false" leaves the method with false as soon as a block is null, before
        // any later isValid is read. Splash and includeIds are never checked, so a null or
        // negative value in them still passes.
        return (eventReporting?:return false).isValid &&
                (banner?:return false).isValid &&
                (interstitial?:return false).isValid &&
                (native?:return false).isValid
    }

    companion object {
        // A fresh converter is created on every access.
        val converter: JsonConverter<MediationClientConfig>
            get() = JsonConverter()
    }
}
