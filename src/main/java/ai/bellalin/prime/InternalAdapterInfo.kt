/*
 * Mutable record of one adapter's outcome in a load: its flags, load state, error code, latency
 * measurements, drop details and the resulting ad data.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse

/**
 * Every field defaults to null or false, so callers set only what they know; trackers, creative id
 * and impression id are fixed at construction.
 */
data class InternalAdapterInfo(
    var isHbAdapter: Boolean = false,
    var isS2SAd: Boolean = false,
    var adapterState: LoadState? = null,
    val adTrackers: Map<BellalinAdResponse.TrackerType, List<String>>? = null,
    var errorCode: BellalinAdRequestStatus? = null,
    var networkLatency: Long? = null,
    var loadLatency: Long? = null,
    var renderLatency: Long? = null,
    var auctionLatency: Long? = null,
    var noAdFillEventUrl: String? = null,
    var dropReason: String? = null,
    var dropDescriptor: String? = null,
    val creativeId: String? = null,
    val impressionId: String? = null,
    var bellalinAdData: BellalinAdData? = null
)
