/*
 * Assembles an analytics payload and turns it into JSON. Constructing an AnalyticsRequest
 * snapshots device, app, user and consent data from the shared info objects. It also wraps the SDK
 * version, app id, an id map built from the root config, and the caller's events in ext. toJson
 * hands the whole tree to a JsonConverter that is told the events field holds Event objects. The
 * companion's latency fields are shared by all instances.
 */
package ai.bellalin.analytics

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.AppInfo
import ai.bellalin.core.ConsentInfo
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.FieldKey
import ai.bellalin.core.IdMapper
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListTypeToken
import ai.bellalin.core.UserInfo
import ai.bellalin.core.ValueProvider
import org.json.JSONObject

@KeepFieldsAndConstructors
class AnalyticsRequest(
    sdkVersion: String,
    appId: String,
    rootConfig: RootConfig,
    events: List<Extension.Event?>) {

    var device: Device
    var app: App
    var user: User
    var regs: Regs
    var ext: Extension

    init {
        this.device = Device()
        this.app = App()
        this.user = User()
        this.regs = Regs()
        this.ext = Extension(sdkVersion, appId, rootConfig, events)
    }

    /**
     * Builds a fresh converter on each call; the result may be null, as the nullable return type
     * allows.
     */
    fun toJson(): JSONObject? {
        return createSerializer().toJson(this)
    }

    @KeepFieldsAndConstructors
    class App {
        var bundle: String? = null
        var name: String? = null
        var ver: String? = null

        init {
            this.bundle = AppInfo.appPackageName
            this.name = AppInfo.appName
            this.ver = AppInfo.appVersion
        }
    }

    @KeepFieldsAndConstructors
    class User {
        var gender: Int? = null
        var ext: JSONObject

        init {
            this.gender = UserInfo.getGender()
            // Falls back to an empty object, so ext is never null, unlike consent in Regs.
            this.ext = UserInfo.buildUserInfo() ?: JSONObject()
        }
    }

    @KeepFieldsAndConstructors
    class Device {
        var lmt: Int = DeviceInfo.lmt
    }

    @KeepFieldsAndConstructors
    class Regs {
        var consent: JSONObject? = null

        init {
            this.consent = ConsentInfo.buildConsent()
        }
    }

    @KeepFieldsAndConstructors
    class Extension(
        ver: String,
        appId: String,
        rootConfig: RootConfig,
        events: List<Event?>) {

        var sdk: Sdk
        /**
         * Keeps the caller's list as given, null entries included.
         */
        var events: List<Event?>

        init {
            this.events = events
            this.sdk = Sdk(ver, appId, rootConfig)
        }

        @KeepFieldsAndConstructors
        class Sdk(ver: String, appId: String, rootConfig: RootConfig) {
            val ver: String
            val appId: String
            var idmap: String

            init {
                this.ver = ver
                this.appId = appId
                // The id map is computed once here from rootConfig.ids and stored as a string.
                this.idmap = IdMapper(rootConfig.ids).build()
            }
        }

        @KeepFieldsAndConstructors
        class Event {
            var name: String? = null
            var info: JSONObject? = null
            var sid: String? = null
        }
    }

    companion object {
        var auctionLatency: Long? = null
        var loadLatency: Long? = null

        // Serializer that knows the extension's "events" field holds a list of Event objects
        fun createSerializer(): JsonConverter<AnalyticsRequest> {
            // Registers Extension's events field with a list token of Event, so the converter
            // knows the element type that a bare List loses to erasure.
            return JsonConverter<AnalyticsRequest>()
                .register(FieldKey("events", Extension::class.java),
                              ListTypeToken(EventListFactory(), Extension.Event::class.java))
        }

        class EventListFactory : ValueProvider<List<Extension.Event>> {
            /**
             * Returns a new empty ArrayList on every call, so lists are never shared.
             */
            override fun get(): List<Extension.Event> {
                return createEventList()
            }

            fun createEventList(): MutableList<Extension.Event> {
                return ArrayList<Extension.Event>()
            }
        }
    }
}
