/*
 * Models an ad auction response read from JSON and decides whether it can be used. The outer
 * validity check first tests its own fields, then asks each Ads entry to validate itself. A
 * server-to-server entry in turn needs a valid Creative. Each Ads builds its tracker map and its
 * BellalinAdData on first read and keeps them behind a flag. buildParser gives the JSON converter
 * a list type for the "ads" field, so that field is filled with Ads objects.
 */
package ai.bellalin.ads.core.protocol

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.FieldKey
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListTypeToken
import ai.bellalin.core.ValueProvider
import android.text.TextUtils
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

@KeepFieldsAndConstructors
class BellalinAdResponse : AdResponse() {
    var ads: List<Ads> = ArrayList()
    var auctionTimeoutSource: String? = null
    var auctionTimeout: Long? = null
    var noAdFillEventUrl: String? = null
    var refreshConfig: Boolean? = null
    var rewards: JSONObject? = null
    var rewardedVideo: Boolean? = null

    fun isValid(): Boolean {
        // requestId is inherited from AdResponse. A negative auctionTimeout fails, but zero
        // passes.
        if (TextUtils.isEmpty(requestId) || refreshConfig == null || noAdFillEventUrl == null || auctionTimeout == null || auctionTimeout!! < 0 || auctionTimeoutSource == null) {
            return false
        }
        // An empty ads list passes this loop, so a response with no ads is valid as long as the
        // fields above are present.
        for (ad in ads) {
            if (!ad.isValid) {
                return false
            }
        }
        return true
    }

    @KeepFieldsAndConstructors
    class Creative {
        /**
         * This default is below 1, so a creative whose markupType is never set fails isValid.
         */
        var markupType: Int = Integer.MIN_VALUE
        var pubContent: Any? = null
        var creativeId: String? = null

        fun isValid(): Boolean {
            return pubContent != null && markupType > 0
        }
    }

    @KeepFieldsAndConstructors
    class Ads {
        var networkId: String? = null
        var s2s: Boolean = false
        var adTrackerSet: Boolean = false
        var trackers: JSONObject = JSONObject()
        var adDataSet: Boolean = false
        var impressionData: InternalAdData? = null
        var timeout: Long? = null
        var lineItemId: String? = null
        var creative: Creative? = null
        var lineItemMeta: JSONObject? = JSONObject()
        // Built lazily from trackers on first access
        var adTrackers: Map<TrackerType, List<String>> = emptyMap()
            get() {
                // Once the flag is set, the cached map is returned even if trackers is replaced
                // later.
                if (adTrackerSet) {
                    return field
                }
                field = constructAdTrackerMap(trackers)
                adTrackerSet = true
                return field
            }
        // Built lazily from impressionData on first access
        var bellalinAdData: BellalinAdData? = null
            get() {
                if (adDataSet) {
                    return field
                }
                // A null impressionData is cached as null. Otherwise the adData getter throws if
                // any of its required fields is null.
                field = impressionData?.adData
                adDataSet = true
                return field
            }

        private fun constructAdTrackerMap(trackersJson: JSONObject): Map<TrackerType, List<String>> {
            val adTrackers = HashMap<TrackerType, List<String>>()
            for (type in TrackerType.values()) {
                val trackersList = ArrayList<String>()
                // optJSONArray gives null when the key is absent or is not an array, so that type
                // gets no map entry. For example, {"click":[]} maps TRACKER_CLICK to an empty list
                // and leaves TRACKER_IMPRESSION out.
                val eventTrackers = trackersJson.optJSONArray(type.eventName)
                if (eventTrackers != null) {
                    for (i in 0 until eventTrackers.length()) {
                        trackersList.add(eventTrackers.getString(i))
                    }
                    adTrackers[type] = if (trackersList.isEmpty()) emptyList() else trackersList
                }
            }
            return adTrackers
        }

        val isValid: Boolean
            get() {
                // A server-to-server entry needs a creative with content and a positive
                // markupType. Any other entry needs either a lineItemId or a non-empty networkId.
                // For example, s2s false, lineItemId null and networkId "" is invalid.
                if (s2s && (creative == null || !creative!!.isValid())) {
                    return false
                }
                if (!s2s && lineItemId == null && (networkId == null || networkId!!.isEmpty())) {
                    return false
                }
                return true
            }
    }

    @KeepFieldsAndConstructors
    class InternalAdData {
        var id: String? = null
        var network_name: String? = null
        var network_placement_id: String? = null
        var ad_unit_name: String? = null
        var ad_unit_id: String? = null
        var ad_unit_format: String? = null
        var country: String? = null
        var precision: String? = null
        var tier_name: String? = null
        var app_version: String? = null
        var currency: String? = null
        var publisher_revenue: Float? = null
        var line_item_id: String? = null
        var line_item_name: String? = null
        var line_item_type: String? = null
        var creative_id: String? = null

        /**
         * Each read builds a new BellalinAdData. Only app_version and creative_id may be null; a
         * null in any other field throws NullPointerException.
         */
        val adData: BellalinAdData
            get() = BellalinAdData(
                ad_unit_id!!,
                ad_unit_name!!,
                ad_unit_format!!,
                id!!,
                currency!!,
                publisher_revenue!!,
                network_name!!,
                app_version,
                line_item_id!!,
                line_item_name!!,
                line_item_type!!,
                network_placement_id!!,
                country!!,
                precision!!,
                tier_name!!,
                creative_id
            )
    }

    /**
     * The escaped dollar sign keeps Kotlin from reading these names as string templates, so each
     * macroName starts with a literal $.
     */
    enum class MacroType private constructor(val macroName: String) {
        NETWORK_LATENCY("\$NETWORK_LATENCY"),
        AUCTION_LATENCY("\$AUCTION_LATENCY"),
        LOAD_LATENCY("\$LOAD_LATENCY"),
        RENDER_LATENCY("\$RENDER_LATENCY"),
        DROP_REASON("\$DROP_REASON"),
        DROP_DESCRIPTOR("\$DROP_DESCRIPTOR"),
        CREATIVE_ID("\$CR_ID"),
        IMPRESSION("\$IMP")
    }

    /**
     * eventName is the key that constructAdTrackerMap looks up in the trackers JSON.
     */
    enum class TrackerType private constructor(val eventName: String) {
        TRACKER_NETWORK_LOAD("networkLoad"),
        TRACKER_NETWORK_FILL("networkFill"),
        TRACKER_NETWORK_NO_FILL("networkNoFill"),
        TRACKER_AD_FILL("adFill"),
        TRACKER_AD_NO_FILL("noAdFillEventUrl"),
        TRACKER_BID_LOSS("bidLoss"),
        TRACKER_IMPRESSION("impression"),
        TRACKER_CLICK("click"),
        VIDEO_START("videoStart"),
        VIDEO_Q1("videoQ1"),
        VIDEO_Q2("videoQ2"),
        VIDEO_Q3("videoQ3"),
        VIDEO_SKIP("videoSkip"),
        VIDEO_COMPLETE("videoComplete")
    }

    companion object {
        /**
         * These companion fields are shared by all responses rather than held per instance.
         */
        var auctionLatency: Long? = null
        var loadLatency: Long? = null

        // Creates a converter that parses the "ads" array into Ads objects
        fun buildParser(): JsonConverter<BellalinAdResponse> {
            // The ValueProvider returns a fresh empty ArrayList on each get, and Ads::class.java
            // gives the converter the element type for the "ads" list.
            return JsonConverter<BellalinAdResponse>().register(
                FieldKey("ads", BellalinAdResponse::class.java),
                ListTypeToken(object : ValueProvider<List<Ads>> {
                    fun createAdList(): List<Ads> {
                        return ArrayList()
                    }

                    override fun get(): List<Ads> {
                        return ArrayList()
                    }
                }, Ads::class.java)
            )
        }
    }
}
