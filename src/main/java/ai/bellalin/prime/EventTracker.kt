/*
 * Sends ad tracking URLs in the background. firedTrackers launches a coroutine on the shared
 * scope, picks the adapter's URLs for the given tracker type, fills in their macros and passes
 * each one to EventReporter as a GET request with retry settings. The retry settings start from a
 * default EventReporting and are replaced only when updateConfig reads the mediation client
 * config, so updateConfig must run first for configured values to apply. stop cancels the scope's
 * running children but leaves its Job active, so later launches still run.
 */
package ai.bellalin.prime

import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.core.NetworkRequest
import ai.bellalin.core.ServiceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

object EventTracker {

    /**
     * These defaults stay in effect until updateConfig copies the configured values over them.
     */
    private var eventReporting = MediationClientConfig.EventReporting()
    private var maxRetries = eventReporting.maxRetries
    private var retryInterval = eventReporting.retryInterval
    private var retryTimeOut = eventReporting.retryTimeOut

    /**
     * Every firedTrackers launch runs in this scope, so stop can cancel all pending sends
     * together.
     */
    val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * The resolved config must be a MediationClientConfig with non-null eventReporting, or the
     * cast or the !! throws.
     */
    fun updateConfig() {
        (PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT) as MediationClientConfig).eventReporting!!.apply {
            eventReporting = this
            EventTracker.maxRetries = this.maxRetries
            EventTracker.retryInterval = this.retryInterval
            EventTracker.retryTimeOut = this.retryTimeOut
        }
    }

    fun stop() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Uses the retry values current at call time, so later config updates do not affect an event
     * already queued.
     */
    suspend fun sendEvent(eventUrl: String) {
        val eventRequest = EventRequest(
            NetworkRequest.HttpMethod.GET,
            eventContentType = NetworkRequest.ContentType.URL_ENCODED,
            eventUrl = eventUrl
        )

        val pendingEvent = PendingEvent(
            url = eventUrl,
            retryCount = maxRetries,
            retryInterval = retryInterval,
            retryTimeOut = retryTimeOut,
            request = eventRequest
        )

        EventReporter.reportEvent(pendingEvent)
    }

    /**
     * Returns at once; the URLs are sent later on the scope. A null adapterInfo sends nothing.
     */
    fun firedTrackers(
        adapterInfo: InternalAdapterInfo?,
        trackerType: BellalinAdResponse.TrackerType
    ) {
        scope.launch {
            // S2S and header-bidding adapters skip network load, fill and no-fill trackers, while
            // their other tracker types still fire.
            if (adapterInfo?.isS2SAd == true || adapterInfo?.isHbAdapter == true) {
                if (
                    trackerType == BellalinAdResponse.TrackerType.TRACKER_NETWORK_LOAD ||
                    trackerType == BellalinAdResponse.TrackerType.TRACKER_NETWORK_FILL ||
                    trackerType == BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                ) return@launch
            }
            adapterInfo?.adTrackers?.get(trackerType)?.forEach { url ->
                sendEvent(replaceMacros(adapterInfo, url))
            }

            // On ad no-fill, the adapter's separate no-fill URL is sent in addition to any listed
            // trackers.
            if (trackerType == BellalinAdResponse.TrackerType.TRACKER_AD_NO_FILL) {
                adapterInfo?.noAdFillEventUrl?.let {
                    sendEvent(replaceMacros(adapterInfo, it))
                }
            }
        }
    }

    /**
     * Replaces every MacroType in turn on the same string, and a missing value becomes an empty
     * string.
     */
    private fun replaceMacros(
        adapterInfo: InternalAdapterInfo?,
        url: String
    ): String {
        var eventUrl = url
        BellalinAdResponse.MacroType.values()
            .forEach {
                val value = when (it) {
                    BellalinAdResponse.MacroType.NETWORK_LATENCY -> adapterInfo?.networkLatency?.toString() ?: ""
                    BellalinAdResponse.MacroType.AUCTION_LATENCY -> adapterInfo?.auctionLatency?.toString() ?: ""
                    BellalinAdResponse.MacroType.RENDER_LATENCY -> adapterInfo?.renderLatency?.toString() ?: ""
                    BellalinAdResponse.MacroType.DROP_REASON -> adapterInfo?.dropReason ?: ""
                    BellalinAdResponse.MacroType.DROP_DESCRIPTOR -> adapterInfo?.dropDescriptor ?: ""
                    BellalinAdResponse.MacroType.CREATIVE_ID -> adapterInfo?.creativeId ?: ""
                    BellalinAdResponse.MacroType.IMPRESSION -> adapterInfo?.impressionId ?: ""
                    // Sums auction and load latency, so 120 and 80 give "200". If either is null,
                    // the macro is replaced with an empty string.
                    BellalinAdResponse.MacroType.LOAD_LATENCY ->
                        if (adapterInfo?.loadLatency != null && adapterInfo.auctionLatency != null)
                            (adapterInfo.auctionLatency!! + adapterInfo.loadLatency!!)
                                .toString()
                        else
                            ""
                }
                eventUrl = EventReporter.replaceMacro(
                    url = eventUrl,
                    macroName = it.macroName,
                    replaceWith = value
                )
            }
        return eventUrl
    }
}
