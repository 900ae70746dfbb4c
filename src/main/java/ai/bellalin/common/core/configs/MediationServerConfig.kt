/*
 * Models the mediation server configuration as lists of ad units and network adapters. These are
 * converted to and from JSON by a schema from the companion that names each list's element type.
 * Lookup maps keyed by ad unit id and by network id are built from those lists on first read and
 * then cached, with adapters split by their headerBidder flag. isValid checks the base config,
 * then every adapter and ad unit.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.FieldKey
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListTypeToken
import ai.bellalin.core.ServiceType
import org.json.JSONObject

@KeepFieldsAndConstructors
class MediationServerConfig : Config(ServiceType.TYPE_MEDIATION_SERVER) {

    var adapters: List<Adapters>? = null
    /**
     * Private, so callers reach ad units through adUnitMap, while isValid and the schema's adUnits
     * key still use it.
     */
    private var adUnits: List<AdUnits>? = null
    var adUnitMap: HashMap<String, AdUnits>? = null
        get() {
            // Built once on first read and cached, so later changes to adUnits are not reflected;
            // a null adUnits list gives an empty map.
            if (field == null) {
                val map = HashMap<String, AdUnits>()
                adUnits?.let {
                    for (adUnit in it) {
                        // Duplicate adUnitId values keep the last ad unit in list order.
                        map[adUnit.adUnitId!!] = adUnit
                    }
                }
                field = map
            }
            return field
        }

    var hbAdapterMap: HashMap<String, Adapters>? = null
        get() {
            if (field == null) {
                val map = HashMap<String, Adapters>()
                // Only adapters with headerBidder exactly true are kept, so a null flag leaves an
                // adapter out of both maps.
                adapters?.mapNotNull { adapter ->
                    if (adapter.headerBidder == true) adapter
                    else null
                }?.forEach {
                    map[it.networkId!!] = it
                }
                field = map
            }
            return field
        }

    var pbAdapterMap: HashMap<String, Adapters>? = null
        get() {
            if (field == null) {
                val map = HashMap<String, Adapters>()
                adapters?.mapNotNull { adapter ->
                    if (adapter.headerBidder == false) adapter
                    else null
                }?.forEach {
                    map[it.networkId!!] = it
                }
                field = map
            }
            return field
        }

    override fun isValid(): Boolean {
        if (!super.isValid())
            return false
        // The return false inside the inline forEach exits isValid itself. The elvis catches a
        // null adapters list, while a null adUnits list is accepted.
        adapters?.forEach {
            if (!it.isValid())
                return false
        } ?: return false
        adUnits?.forEach {
            if (!it.isValid())
                return false
        }

        return true
    }

    override fun toJson(): JSONObject? {
        return MediationServerSchema.buildSchema().toJson(this)
    }

    companion object MediationServerSchema {

        // Declares the element types of the list fields so they can be converted to and from JSON
        fun buildSchema(): JsonConverter<MediationServerConfig> {
            // A new schema is built on each toJson call. The hbNetworks key is tied to AdUnits,
            // covering the nested list inside each ad unit.
            return JsonConverter<MediationServerConfig>()
                .register(FieldKey("adUnits", MediationServerConfig::class.java),
                    ListTypeToken(AdUnitsListFactory(), AdUnits::class.java))
                .register(FieldKey("adapters", MediationServerConfig::class.java),
                    ListTypeToken(AdaptersListFactory(), Adapters::class.java))
                .register(FieldKey("hbNetworks", AdUnits::class.java),
                    ListTypeToken(StringListFactory(), String::class.java))
        }
    }

    @KeepFieldsAndConstructors
    class Adapters {
        var networkId: String? = null
        var adapterName: String? = null
        var headerBidder: Boolean? = null
        var timeout: Long? = null
        var adapterMeta: JSONObject = JSONObject()

        fun isValid(): Boolean {
            return networkId != null && adapterName != null && headerBidder != null && timeout != null
        }
    }

    @KeepFieldsAndConstructors
    class AdUnits {
        var adUnitId: String? = null
        var refresh: Long? = null
        var hbNetworks: List<String>? = null
        fun isValid(): Boolean {
            return adUnitId != null
        }
    }

    override
    fun getType(): String {
       return ServiceType.TYPE_MEDIATION_SERVER.value
    }
}
