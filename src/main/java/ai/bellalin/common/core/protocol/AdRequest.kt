/*
 * Builds the ad request payload, filling every nested section once at construction from app,
 * device, user, consent and session providers. Device carrier data and geo coordinates are filled
 * only when the matching SignalsConfig switches allow them. Missing values stay null, and the
 * impression falls back to the default ad size when none is given. toJson passes the finished
 * object to a converter that has map adapters registered for two Sdk field keys.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.AppInfo
import ai.bellalin.core.CarrierInfo
import ai.bellalin.core.ConsentInfo
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.FieldKey
import ai.bellalin.core.IdMapper
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.LocationProvider
import ai.bellalin.core.MapAdapter
import ai.bellalin.core.SessionInfo
import ai.bellalin.core.UserInfo
import ai.bellalin.core.ValueProvider

import java.util.UUID

import org.json.JSONObject

/**
 * Every property is a snapshot taken when the request is constructed; later changes in the
 * providers do not reach an existing instance unless its fields are reassigned.
 */
@KeepFieldsAndConstructors
class AdRequest(
    adUnitId: String,
    val adSize: AdSize?,
    extras: JSONObject? = null,
    sdkVersion: String,
    signalsConfig: SignalsConfig,
    rootConfig: RootConfig,
    mediationconfigts: Long? = null,
    tpnSdks: JSONObject? = null,
) {
    var device: Device = Device(signalsConfig)
    var ext: Extension =
        Extension(adUnitId, sdkVersion, rootConfig, mediationconfigts, tpnSdks)
    var app: App = App()
    var user: User = User()
    var regs: Regs = Regs()

    // Without an explicit ad size the default size is used
    var imp: Imp = if (adSize == null) {
        // The default size is looked up at construction, so a later change to the defaults does
        // not affect an already built request.
        val defaultSize = AdSettings.defaultSize()
        // Imp takes height before width, so a 320 wide by 50 high size gives h = 50 and w = 320.
        Imp(defaultSize.height, defaultSize.width, extras)
    } else {
        Imp(adSize.height, adSize.width, extras)
    }

    @KeepFieldsAndConstructors
    class Regs {
        /**
         * Consent is read when Regs is constructed and stays null if ConsentInfo has none.
         */
        var consent: JSONObject? = ConsentInfo.consent

    }

    @KeepFieldsAndConstructors
    class Imp(var h: Int, var w: Int, var ext: JSONObject? = null)

    @KeepFieldsAndConstructors
    class Extension(
        placementId: String,
        sdkVersion: String,
        rootConfig: RootConfig,
        mediationconfigts: Long?,
        tpnsdks: JSONObject?
    ) {
        var tpnsdks: JSONObject? = tpnsdks
        var sdk: Sdk = Sdk(placementId, sdkVersion, mediationconfigts, rootConfig)
        /**
         * Read from UserInfo at construction and may be null.
         */
        var ppmver: String? = UserInfo.getPpmVer()

        @KeepFieldsAndConstructors
        class Sdk(
            adUnitId: String,
            ver: String,
            mediationconfigts: Long?,
            rootConfig: RootConfig
        ) {
            var adUnitId: String = adUnitId
            var ver: String = ver
            var mediationconfigts: Long? = mediationconfigts
            var appsecure: Int = AppInfo.getCleartextStateCode()
            // The id map string is produced from rootConfig.ids by IdMapper.
            var idmap: String = IdMapper(rootConfig.ids).build()
            var sid: String? = SessionInfo.sessionId
            // A fresh random UUID per request, so two requests never share an rid even within one
            // session.
            var rid: String = UUID.randomUUID().toString()
            // Wall-clock milliseconds at the moment the Sdk section is built.
            var ts: Long = System.currentTimeMillis()
        }
    }

    @KeepFieldsAndConstructors
    class User {
        var gender: Int? = UserInfo.getGender()
        /**
         * Falls back to an empty JSONObject so ext is never null, even when UserInfo has nothing
         * to build.
         */
        var ext: JSONObject = UserInfo.buildUserInfo() ?: JSONObject()
    }

    @KeepFieldsAndConstructors
    class App {
        var bundle: String? = AppInfo.appPackageName
        var name: String? = AppInfo.appName
        var ver: String? = AppInfo.appVersion
    }

    @KeepFieldsAndConstructors
    class Device(signalsConfig: SignalsConfig) {
        var geo: Geo = Geo(signalsConfig)
        var lmt: Int = DeviceInfo.lmt
        var screendensity: Float = DeviceInfo.screenDensity
        var localization: String? = DeviceInfo.locale?.toString()
        var orientation: Int = AdSettings.orientation
        var connectiontype: Int = DeviceInfo.networkType
        var ua: String = AppContextHolder.getUserAgent()
        var make: String = DeviceInfo.manufacturer
        var hwv: String = DeviceInfo.hardware
        var model: String = DeviceInfo.model
        var osv: String = DeviceInfo.osVersion
        /**
         * Fixed at 4 for every request; it is not read from DeviceInfo.
         */
        var devicetype: Int = 4
        var mccmnc: String? = null
        var carrier: String? = null

        /**
         * mccmnc and carrier stay null unless an app context is available and signalsConfig.cell
         * is on.
         */
        init {
            AppContextHolder.getContext()?.apply {
                if (signalsConfig.cell) {
                    mccmnc = CarrierInfo.getMccMnc(this)
                    carrier = CarrierInfo.getCarrierName(this)
                }
            }
        }

        @KeepFieldsAndConstructors
        class Geo(signalsConfig: SignalsConfig) {
            var lat: Double? = null
            var lon: Double? = null
            var accuracy: Double? = null
            var lastfix: Long? = null
            var type: Int? = null

            /**
             * Device location wins over the publisher location: a device fix sets type 1, and only
             * when it is absent does a publisher location set type 3; with location off or neither
             * source present, all fields stay null.
             */
            init {
                val lastLocation = LocationProvider.lastLocation

                if (signalsConfig.location) {
                    if (lastLocation != null) {
                        type = 1
                        lat = lastLocation.latitude
                        lon = lastLocation.longitude
                        // Accuracy is widened to Double to match the field type.
                        accuracy = lastLocation.accuracy.toDouble()
                        lastfix = lastLocation.time
                    } else {
                        // Loc from publisher
                        val userLoc = UserInfo.getLocation()
                        if (userLoc != null) {
                            type = 3
                            lat = userLoc.latitude
                            lon = userLoc.longitude
                            accuracy = userLoc.accuracy.toDouble()
                            lastfix = userLoc.time
                        }

                    }
                }
            }
        }
    }

    /**
     * Holds the keys and value factories that the JSON converter needs for the Sdk map fields.
     */
    companion object JsonMapper {

        private const val HB_SIGNALS = "hbSignals"
        private const val HB_META = "hbSdkMeta"

        /**
         * Each call returns a new, empty HashMap, so no map is shared between conversions.
         */
        class SignalsMapFactory : ValueProvider<Map<String, String>?> {
            override fun get(): Map<String, String>? {
                return HashMap()
            }
        }

        /**
         * Same behaviour as SignalsMapFactory, used for the meta key.
         */
        class MetaMapFactory : ValueProvider<Map<String, String>?> {
            override fun get(): Map<String, String>? {
                return HashMap()
            }
        }

        /**
         * Every call creates a new converter and registers a String-valued map adapter for each of
         * the two keys on Extension.Sdk.
         */
        fun createMapper() =
            JsonConverter<AdRequest>().register(
                FieldKey(
                    HB_SIGNALS,
                    Extension.Sdk::class.java
                ), MapAdapter(
                    SignalsMapFactory(), String::class.java
                )
            ).register(
                FieldKey(
                    HB_META, Extension.Sdk::class.java
                ), MapAdapter(
                    MetaMapFactory(), String::class.java
                )
            )
    }

    /**
     * A new mapper is built on every call rather than cached.
     */
    fun toJson() = createMapper().toJson(this)
}
