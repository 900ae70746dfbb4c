/*
 * Holds the shared lifecycle of one ad load for a format-specific subclass. handleAdResponse
 * stores the request and response, keeps the last ad when it is s2s, and starts the AUCTION timer.
 * Subclasses stop that timer through startAuction, pick an adapter configuration with
 * selectAdapterConfiguration, and guard rendering with the SSWB timer from handleRenderTimeout.
 * Failures and timeouts go through cancelSSWBorHBFlow, which fires bid-loss trackers while ads is
 * still set, then clears ads and removes the adapter. Events reach the controller through
 * AdEventListener, and destroy stops timers, cancels the scope and drops every tracked adapter.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.ServiceType
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

internal abstract class AdManager(
    val context: Context,
    val serverConfig: MediationServerConfig,
    val listener: AdEventListener,
) {
    companion object {
        private val TAG = AdManager::class.java.simpleName
    }


    /**
     * What a manager reports to its AdController. The names are historical: onAdTracked is a click
     * (the publisher's onAdClicked), onAdLoaded an impression (onAdImpression), and onAdClicked
     * the user leaving the app (onUserLeftApplication). Load success is reported through each
     * subclass's own listener.
     */
    interface AdEventListener {
        fun onAdTracked(trackers: HashMap<String, Any>)
        fun onAdLoaded(ad: BellalinAdData?)
        fun onAdDisplayed()
        fun onAdClicked()
        fun onAdDismissed()
        fun onAdDisplayFailed()
        fun onAdFailed(errorCode: BellalinAdRequestStatus)

    }

    /**
     * Set only by handleAdResponse, so reading it earlier, as notifyNoFill does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bellalinAdResponse: BellalinAdResponse
    /**
     * The s2s ad being served. It is null until an s2s response arrives and again after
     * cancelSSWBorHBFlow, yet the configuration helpers below dereference it with !! and so need
     * it set.
     */
    var ads: BellalinAdResponse.Ads? = null
    var adRequest: AdRequest? = null
    var loadLatency: Long? = null
    var requestStartTime: Long? = null
    val flowController = TimeoutManager()
    /**
     * One entry per live adapter; removeAdapter both invalidates an adapter and drops its entry
     * here.
     */
    var adapterStates: MutableMap<BellalinBaseAdAdapter<*>, InternalAdapterInfo> =
        mutableMapOf()
    /**
     * Resolved once per instance; the cast throws ClassCastException if the module returns another
     * Config type.
     */
    val clientConfig : MediationClientConfig =  PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT) as MediationClientConfig
    abstract fun requestAds()

    abstract fun getAdType(): AdType
    abstract fun getAdData(): BellalinAdData?
    abstract fun isRenderable(): Boolean

    protected abstract fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long

    /**
     * Auction results and adapter callbacks are handled on the main thread. SupervisorJob keeps one
     * failed coroutine from cancelling the rest; destroy cancels the scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Without an hbAdapter the configuration gets empty metadata and the fixed adapter name; with
     * one it takes the line-item meta from ads and the name and meta from the adapter. Both ads
     * and adRequest must be non-null.
     */
    private fun buildAdConfiguration(hbAdapter: MediationServerConfig.Adapters?): AdapterAdConfiguration {
        val lineItemMeta: JSONObject
        val adapterMeta: JSONObject?
        lateinit var adapterName: String

        if (hbAdapter == null) {
            // no header-bidding adapter: served directly by the ad server
            lineItemMeta = JSONObject()
            adapterMeta = JSONObject()
            adapterName = "Bellalin"

        } else {
            lineItemMeta = ads!!.lineItemMeta!!
            adapterName = hbAdapter.adapterName!!
            // the adapter must carry a network id
            hbAdapter.networkId!!
            adapterMeta = hbAdapter.adapterMeta
        }

        // A missing creative yields null content and markup type 0.
        return AdapterAdConfiguration(
            context,
            lineItemMeta,
            ads!!.creative?.pubContent,
            ads!!.creative?.markupType ?: 0,
            adapterMeta,
            adapterName,
            adRequest!!.adSize
        )
    }

    /**
     * The SSWB timer uses the subclass's per-adapter timeout. On expiry the adapter is cancelled
     * with RenderTimeout, which fires bid-loss trackers and removes it, and only then does the
     * listener hear of the failure.
     */
    protected fun handleRenderTimeout(adapter: BellalinBaseAdAdapter<*>) {

        this.flowController.startTimer(TimeoutScenario.SSWB, getAdapterTimeout(adapter), block = {
            cancelSSWBorHBFlow(
                adapter, BellalinAdRequestStatus.RenderTimeout
            )
            listener.onAdFailed(BellalinAdRequestStatus.RenderTimeout)

        })
    }
    protected fun sendBidLossTrackers() {
        ads?.trackers?.optJSONArray(BellalinAdResponse.TrackerType.TRACKER_BID_LOSS.eventName)?.let {
            EventTracker.firedTrackers(
                InternalAdapterInfo( adTrackers = ads?.adTrackers),
                BellalinAdResponse.TrackerType.TRACKER_BID_LOSS
            )

        }
    }

    /**
     * The s2s ad's network id selects the hbAdapter. Example: s2s true, creative present, and an
     * hbAdapter whose headerBidder is false; isHeaderBidding fails but isServerToServer passes, so
     * the configuration is still built from that hbAdapter's name and meta. Without a creative,
     * failure is reported and null is returned.
     */
    protected fun selectAdapterConfiguration(): AdapterAdConfiguration? {
        val hbAdapter = serverConfig.hbAdapterMap?.get(ads!!.networkId)
        return if (isHeaderBidding(hbAdapter)) {
            buildAdConfiguration(hbAdapter)
        } else if (isServerToServer()) {
            buildAdConfiguration(hbAdapter)
        } else {
            listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
            cancelSSWBorHBFlow(
                status = BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup()
            )
            null
        }
    }

    /**
     * Called by AdController once the fetch has succeeded; subclasses run their auction after this.
     */
    open suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        this.adRequest = adRequest
        bellalinAdResponse = adResponse
        // ads is assigned only when the last ad is s2s, otherwise it keeps its prior value; last()
        // throws NoSuchElementException on an empty list.
        if (adResponse.ads.last().s2s) {
            ads = adResponse.ads.last()
        }
        this.loadLatency = loadLatency
        // Start point for the auction latency that notifyNoFill reports.
        requestStartTime = SystemClock.elapsedRealtime()
        flowController.startTimer(
            TimeoutScenario.AUCTION,
            adResponse.auctionTimeout!!,
            block = { onAuctionTimeout() })

    }

    private fun isHeaderBidding(hbAdapter: MediationServerConfig.Adapters?): Boolean {
        // && short-circuits, so headerBidder!! is evaluated only once hbAdapter is known to be
        // non-null.
        return (ads!!.s2s && ads!!.creative != null && hbAdapter != null && hbAdapter.headerBidder!!)
    }

    protected fun notifyNoFill(status: BellalinAdRequestStatus) {
        var message: String? = status.message
        // For an auction timeout the descriptor is the response's auctionTimeoutSource instead of
        // the status message, falling back to an empty string when it is absent.
        if (status == BellalinAdRequestStatus.AuctionTimeOut) {
            message = bellalinAdResponse.auctionTimeoutSource ?: ""
        }
        val responseEndTime = SystemClock.elapsedRealtime()
        val auctionTimeTaken = DurationUtil.difference(requestStartTime, responseEndTime)
        EventTracker.firedTrackers(
            InternalAdapterInfo(
                loadLatency = loadLatency,
                auctionLatency = auctionTimeTaken,
                dropReason = status.javaClass.simpleName,
                dropDescriptor = message,
                noAdFillEventUrl = bellalinAdResponse.noAdFillEventUrl

            ),
            BellalinAdResponse.TrackerType.TRACKER_AD_NO_FILL)
    }


    /**
     * The block of the AUCTION timer started in handleAdResponse.
     */
    fun onAuctionTimeout() {

        listener.onAdFailed(BellalinAdRequestStatus.AuctionTimeOut)
        cancelLoading()
        // The s2s ad's bid-loss trackers fire before cancelSSWBorHBFlow clears ads.
        sendBidLossTrackersForStatus(BellalinAdRequestStatus.AuctionTimeOut)
        // No status is passed here, so the bid-loss trackers fired just above are not fired a
        // second time.
        cancelSSWBorHBFlow()
        notifyNoFill(BellalinAdRequestStatus.AuctionTimeOut)
        this.flowController.destroy()
    }

    protected abstract fun cancelLoading()


    /**
     * Bid-loss trackers read ads, so they fire before ads is cleared; with no status, no trackers
     * fire at all.
     */
    protected fun cancelSSWBorHBFlow(adapter: BellalinBaseAdAdapter<*>? = null,
                                   status: BellalinAdRequestStatus? = null) {
        flowController.stopTimer(TimeoutScenario.SSWB)

        status?.let{sendBidLossTrackersForStatus(status)}
        ads=null
        adapter?.let{ removeAdapter(it)}

    }

    protected fun sendBidLossTrackersForStatus(status: BellalinAdRequestStatus?) {
        // Fires nothing unless the ad's trackers hold a bid-loss array; the drop reason is the
        // status's class name.
        ads?.trackers?.optJSONArray(BellalinAdResponse.TrackerType.TRACKER_BID_LOSS.eventName)?.let {
            EventTracker.firedTrackers(
                InternalAdapterInfo(
                    adTrackers = ads?.adTrackers,
                    dropReason = status?.javaClass?.simpleName ,
                    dropDescriptor = status?.message
                ),
                BellalinAdResponse.TrackerType.TRACKER_BID_LOSS
            )
        }
    }

    protected fun removeAdapter(adapter: BellalinBaseAdAdapter<*>) {
        adapter.invalidate()
        adapterStates.remove(adapter)
    }

    private fun isServerToServer(): Boolean {
        return ads!!.s2s && ads!!.creative != null
    }

    /**
     * Stops the AUCTION timer whose block is onAuctionTimeout.
     */
    protected fun startAuction(){
        flowController.stopTimer(TimeoutScenario.AUCTION)
    }

    /**
     * Stops this response's timers and coroutines and invalidates every adapter it still holds,
     * so none of them reports again.
     */
    open fun destroy() {
        flowController.destroy()
        scope.cancel()
        // Keys are copied with toList because removeAdapter mutates the map while it is being
        // iterated.
        adapterStates.keys.toList().forEach { removeAdapter(it) }
    }
}
