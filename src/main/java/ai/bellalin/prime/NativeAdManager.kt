/*
 * Loads one native ad for a request and forwards its display and video events to the manager's
 * listener. Ads in the server response that have no creative are built into passive-bidder items
 * and loaded in batches through PosBidFlow. When the flow finishes, the finishing adapter is kept
 * if it loaded. Otherwise the server's own ad is loaded through handleAuctionResult, or no fill is
 * reported. Each adapter's request state lives in adapterStates, keyed by adapter, and is updated
 * from load start through each listener callback. currentAdapter is set only once an ad is chosen,
 * and it gates both rendering and event forwarding.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener

import android.content.Context
import android.os.SystemClock

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The constructor takes a VideoAdListener, and the video callbacks in loadAdViaAdapter cast
 * listener back to that type.
 */
internal class NativeAdManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: AdStateMachine.VideoAdListener,
) : AdManager(
    context,
    mediationServerConfig,
    listener,
) {

    /**
     * The adapter whose ad is rendered and reported. It stays null while an auction runs, and the
     * load listeners forward display, click and video events only while it is set.
     */
    private var currentAdapter: BellalinBaseNativeAdapter? = null
    /**
     * Created fresh for each response in runPassiveBidders. cancelLoading resets it but leaves the
     * field set.
     */
    private var passiveBidders: PosBidFlow<BellalinBaseNativeAdapter>? = null
    /**
     * Holds the load listener given to each adapter as a weak reference, so this map does not keep
     * the listener alive. cancelLoading empties it.
     */
    private var adapterListeners: MutableMap<BellalinBaseNativeAdapter, WeakReference<BellalinNativeAdapterListener>> =
        HashMap()

    fun getCurrentAdapter(): BellalinBaseNativeAdapter? = currentAdapter

    fun setCurrentAdapter(adapter: BellalinBaseNativeAdapter?) {
        currentAdapter = adapter
    }

    /**
     * Does nothing until an auction has chosen an adapter. The same holds for recycleAd.
     */
    fun renderAd(nativeAdContainer: BellalinNativeAdContainer) {
        currentAdapter?.render(nativeAdContainer)
    }

    fun recycleAd(nativeAdContainer: BellalinNativeAdContainer) {
        currentAdapter?.recycle(nativeAdContainer)
    }

    /**
     * Extends the base event listener with onReady, the signal that a native ad has loaded and can
     * be rendered.
     */
    interface NativeAdListener : AdManager.AdEventListener {
        fun onReady()
    }

    override fun isRenderable(): Boolean = true

    override fun getAdType(): AdType = AdType.NATIVE

    /**
     * Returns null when no adapter is current or the current adapter has no state entry.
     */
    override fun getAdData(): BellalinAdData? {
        return currentAdapter?.let { adapterStates[it]?.bellalinAdData }
    }

    /**
     * Runs in two passes over the flow's items. The first marks every still-LOADING item as an
     * auction timeout, closes its network latency and fires its no-fill tracker. The second
     * removes every item that is not LOADED, so items that timed out or failed go and loaded ones
     * stay.
     */
    override fun cancelLoading() {
        logMessage("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        passiveBidders?.listOfPBItems?.filter { adapterStates[it.adapter]?.adapterState == LoadState.LOADING }
            ?.forEach {
                adapterStates[it.adapter]?.adapterState = LoadState.FAILED
                adapterStates[it.adapter]?.dropReason = BellalinAdRequestStatus.AuctionTimeOut::class.java.simpleName
                adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
                // networkLatency still holds the start timestamp set in loadAdViaAdapter, and here
                // it is replaced by the difference from now.
                adapterStates[it.adapter]?.networkLatency = DurationUtil.difference(adapterStates[it.adapter]?.networkLatency,SystemClock.elapsedRealtime())
                // The non-null assertion holds because the filter above only passes items whose
                // state entry exists.
                adapterStates[it.adapter]!!.errorCode = BellalinAdRequestStatus.AuctionTimeOut
                EventTracker.firedTrackers(
                    adapterStates[it.adapter],
                    BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                )
            }
        passiveBidders?.listOfPBItems?.filter { adapterStates[it.adapter]?.adapterState != LoadState.LOADED }
            ?.forEach {
                removeAdapter(it.adapter)
            }
        passiveBidders?.reset()
    }


    /**
     * Suspends until the adapter calls either onLoadFailed or onLoadSuccess, then resumes with
     * false or true. After that, the same listener object keeps receiving the ad's display and
     * video events. Calling a load callback a second time would resume an already-resumed
     * continuation, which throws IllegalStateException.
     */
    private suspend fun loadAdViaAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseNativeAdapter,
    ): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val adapterListener = object : BellalinNativeAdapterListener {

                // Records the failure using the error's class name as the drop reason and its
                // message as the descriptor. handleAuctionResult later reads errorCode from this
                // state.
                override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                    logMessage("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    adapterStates[adapter]?.networkLatency =
                        DurationUtil.difference(adapterStates[adapter]?.networkLatency, SystemClock.elapsedRealtime())
                    adapterStates[adapter]?.dropReason = errorCode::class.java.simpleName
                    adapterStates[adapter]?.dropDescriptor = errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode
                    EventTracker.firedTrackers(
                        adapterStates[adapter],
                        BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                    )
                    continuation.resume(false)
                }

                override fun onLoadSuccess() {
                    logMessage("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED
                    adapterStates[adapter]?.networkLatency =
                        DurationUtil.difference(adapterStates[adapter]?.networkLatency, SystemClock.elapsedRealtime())
                    // renderLatency briefly holds the load-success timestamp. onAdImpression turns
                    // it into the time from load to impression.
                    adapterStates[adapter]?.renderLatency = SystemClock.elapsedRealtime()
                    EventTracker.firedTrackers(
                        adapterStates[adapter],
                        BellalinAdResponse.TrackerType.TRACKER_NETWORK_FILL
                    )
                    continuation.resume(true)
                }

                // The video callbacks forward only while an adapter is current, so events from an
                // adapter that was dropped or never chosen are ignored.
                override fun onVideoStarted() {
                    if (currentAdapter != null) {
                        EventTracker.firedTrackers(
                            adapterStates[adapter],
                            BellalinAdResponse.TrackerType.VIDEO_START
                        )
                        (listener as AdStateMachine.VideoAdListener).onVideoStarted()
                    }
                }

                override fun onAdDisplayed() {
                    if (currentAdapter != null) {
                        listener.onAdDisplayed()
                    }
                }

                // onAdLoaded is sent to the listener at impression time, together with that
                // adapter's ad data, after the impression tracker fires.
                override fun onAdImpression() {
                    if (currentAdapter != null) {
                        adapterStates[adapter]?.let { adapterInfo ->
                            adapterInfo.renderLatency = DurationUtil.difference(
                                adapterInfo.renderLatency,
                                SystemClock.elapsedRealtime()
                            )
                        }
                        EventTracker.firedTrackers(
                            adapterStates[adapter],
                            BellalinAdResponse.TrackerType.TRACKER_IMPRESSION
                        )
                        listener.onAdLoaded(adapterStates[adapter]?.bellalinAdData)
                    }
                }

                override fun onAdDismissed() {
                    if (currentAdapter != null) {
                        listener.onAdDismissed()
                    }
                }

                // Unlike the other event callbacks, quartile tracking does not check
                // currentAdapter.
                override fun onQuartileCompleted(q: Byte) {
                    trackQuartile(adapter, q)
                }

                override fun onVideoResumed() {
                    if (currentAdapter != null) {
                        (listener as AdStateMachine.VideoAdListener).onVideoResumed()
                    }
                }

                override fun onAdDisplayFailed() {
                    if (currentAdapter != null) {
                        listener.onAdDisplayFailed()
                    }
                }

                override fun onVideoPaused() {
                    if (currentAdapter != null) {
                        (listener as AdStateMachine.VideoAdListener).onVideoPaused()
                    }
                }

                // Leaving the application is reported to the listener as a click. onAdClicked
                // itself fires the click tracker and calls onAdTracked with an empty map.
                override fun onAdUserLeftApplication() {
                    if (currentAdapter != null) {
                        listener.onAdClicked()
                    }
                }

                override fun onAdClicked() {
                    if (currentAdapter != null) {
                        EventTracker.firedTrackers(
                            adapterStates[adapter],
                            BellalinAdResponse.TrackerType.TRACKER_CLICK
                        )
                        listener.onAdTracked(HashMap())
                    }
                }

                override fun onVideoCompleted() {
                    if (currentAdapter != null) {
                        (listener as AdStateMachine.VideoAdListener).onVideoCompleted()
                    }
                }


            }
            // The listener is registered before load starts, so cancelLoading can drop it even
            // while the load is still pending.
            adapterListeners[adapter] = WeakReference(adapterListener)
            // State and start time are set before adapter.load, so a callback fired during load
            // already finds LOADING and a start timestamp.
            adapterStates[adapter]?.adapterState = LoadState.LOADING
            adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
            EventTracker.firedTrackers(
                adapterStates[adapter],
                BellalinAdResponse.TrackerType.TRACKER_NETWORK_LOAD
            )
            adapter.load(adapterAdConfiguration, adapterListener)
            logMessage("load started")
        }
    }

    override fun requestAds() {
        currentAdapter?.let { setCurrentAdapter(it) }
        // With currentAdapter null, callbacks from the previous ad's listener stop reaching the
        // listener.
        currentAdapter = null
    }

    /**
     * Loads the server-selected ad. It returns silently when selectAdapterConfiguration gives
     * null. When no adapter exists for the network, it fails the request with AdapterNotFound and
     * cancels the flow.
     */
    private suspend fun handleAuctionResult() {
        val adapterConfig = selectAdapterConfiguration()
            ?: return
        val adapter = AdapterLoader.getNativeAdapter(adapterConfig)
        if (adapter == null) {
            listener.onAdFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(adapterConfig.mTPName),
            )
            cancelSSWBorHBFlow(
                null,
                BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(adapterConfig.mTPName),
            )
            return
        }
        // Any network other than "Bellalin" is a header-bidding adapter, which decides its
        // timeout in getAdapterTimeout; "Bellalin" is the s2s demand.
        val isS2SAd = adapterConfig.mTPName == "Bellalin"
        // The non-null assertions on loadLatency and requestStartTime require handleAdResponse to
        // have run for this request.
        adapterStates[adapter] = InternalAdapterInfo(
            isS2SAd = isS2SAd,
            adTrackers = ads?.adTrackers,
            isHbAdapter = !isS2SAd,
            loadLatency = loadLatency!!,
            auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!,
            bellalinAdData = ads?.bellalinAdData
        )
        handleRenderTimeout(adapter)
        // The adapter becomes current only after its load succeeds, so listener events during
        // loading are not forwarded.
        if (loadAdViaAdapter(adapterConfig, adapter)) {
            currentAdapter = adapter
            cancelSSWBorHBFlow()
            EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_AD_FILL)
            (listener as AdStateMachine.VideoAdListener).onReady()
        } else {
            // Falls back to AuctionNoFill when the adapter's state carries no error code.
            val errorCode = adapterStates[adapter]?.errorCode ?: BellalinAdRequestStatus.AuctionNoFill
            listener.onAdFailed(errorCode)
            cancelSSWBorHBFlow(adapter, errorCode)
        }

    }

    /**
     * Completion callback handed to PosBidFlow. It launches its work in scope and returns at once,
     * so the flow does not wait for the follow-up loading.
     */
    private suspend fun auctionComplete(pbItem: PosBidFlow.PbItem<BellalinBaseNativeAdapter>) {
            scope.launch {
                LogConfig.logger.log(
                    LogLevel.DEBUG,
                    "[Bellalin]",
                    "Bellalin Auction Completed"
                )
                // The finishing item becomes current. If it did not load, the else branch clears it,
                // then sets the server-returned ad through handleAuctionResult or reports no fill.
                currentAdapter = pbItem.adapter
                logMessage("Final callback to pub given")
                // pbItem's adapter was just made current, so this tests whether the finishing item
                // actually loaded.
                if (adapterStates[currentAdapter!!]?.adapterState == LoadState.LOADED) {
                    // The auction latency is the time since the request started and the load
                    // latency is the fetch's. The s2s ad's bid-loss trackers follow the fill
                    // tracker.
                    adapterStates[currentAdapter!!]!!.auctionLatency =
                        SystemClock.elapsedRealtime() - requestStartTime!!
                    adapterStates[currentAdapter!!]!!.loadLatency = loadLatency
                    EventTracker.firedTrackers(
                        adapterStates[currentAdapter!!],
                        BellalinAdResponse.TrackerType.TRACKER_AD_FILL
                    )
                    // Bid-loss trackers fire after the fill tracker. cancelLoading then keeps only
                    // the loaded items, before startAuction and onReady run.
                    sendBidLossTrackers()
                    cancelLoading()
                    startAuction()
                    (listener as AdStateMachine.VideoAdListener).onReady()
                } else {
                    // Cleared before cancelLoading, so callbacks from adapters being dropped are
                    // not forwarded while the server ad loads.
                    currentAdapter = null
                    cancelLoading()
                    startAuction()
                    if (ads != null)
                        handleAuctionResult()
                    else {
                        listener.onAdFailed(BellalinAdRequestStatus.AuctionNoFill)
                        notifyNoFill(BellalinAdRequestStatus.AuctionNoFill)
                    }
                }
            }
    }


    /**
     * Maps quartile indexes to trackers: 0 to Q1, 1 to Q2, 2 to Q3 and 3 to complete. For example,
     * q=2 fires VIDEO_Q3, and any other value fires nothing.
     */
    private fun trackQuartile(adapter: BellalinBaseNativeAdapter, q: Byte) {
        when (q) {
            0.toByte() -> {
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.VIDEO_Q1
                )
            }

            1.toByte() -> {
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.VIDEO_Q2
                )
            }

            2.toByte() -> {
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.VIDEO_Q3
                )
            }

            3.toByte() -> {
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.VIDEO_COMPLETE
                )
            }
        }
    }



    private suspend fun runPassiveBidders(pbAdaptersList: ArrayList<PosBidFlow.PbItem<BellalinBaseNativeAdapter>>) {
        // The batch size comes from the native client config. The assertion throws if that config
        // or its windowBatchSize is missing.
        passiveBidders = PosBidFlow(pbAdaptersList, (clientConfig.native?.windowBatchSize)!!)
        LogConfig.logger.log(
            LogLevel.DEBUG,
            "[Bellalin]",
            "Loading Passive Bidders."
        )
        passiveBidders!!.startAuction(::auctionComplete)
    }

    /**
     * super runs first, then the response is split. When there are passive bidders, the flow's
     * completion path finishes the request. When there are none, the server ad loads directly, or
     * AdapterNotFound is reported if there is none.
     */
    override suspend fun handleAdResponse(
        adRequest: AdRequest,
        adResponse: BellalinAdResponse,
        loadLatency: Long,
    ) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbAdaptersList = buildPassiveBidders(adResponse = adResponse)
        if (pbAdaptersList.isNotEmpty())
            runPassiveBidders(pbAdaptersList)
        else {
            startAuction()
            if (ads != null) {
                LogConfig.logger.log(
                    LogLevel.DEBUG,
                    "[Bellalin]",
                    "Bellalin Auction Completed"
                )
                handleAuctionResult()
            } else {
                listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
                notifyNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            }
        }
    }

    /**
     * Example: for a header-bidding adapter whose ad has no timeout, the timeout of hbAdapterMap's
     * entry for the ad's networkId is used. Any adapter without an isHbAdapter=true state gets the
     * S2S render timeout.
     */
    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        // A header-bidding adapter uses the ad's own timeout, falling back to the network's
        // hbAdapterMap timeout. Otherwise the client's S2S render timeout is used.
        return if (adapterStates[adapter]?.isHbAdapter == true) {
            ads!!.timeout ?: serverConfig.hbAdapterMap?.get(ads!!.networkId)!!.timeout!!
        } else {
            clientConfig.native!!.s2sRenderTimeOut
        }
    }

    /**
     * Logs under a fixed tag through logWithThrowable.
     */
    fun logMessage(msg: String) {
        LogConfig.logger.logWithThrowable("AWNativeManager", msg)
    }

    /**
     * Every ad with a null creative becomes a passive bid. Its configuration comes from the
     * pbAdapterMap entry for its networkId. An ad whose adapter AdapterLoader cannot build is
     * skipped and gets no state entry. For example, three ads with two null creatives, one of them
     * unbuildable, yield one item. A missing lineItemMeta or map entry throws.
     */
    private fun buildPassiveBidders(adResponse: BellalinAdResponse): ArrayList<PosBidFlow.PbItem<BellalinBaseNativeAdapter>> {
        val pbAdaptersList = ArrayList<PosBidFlow.PbItem<BellalinBaseNativeAdapter>>()
        val pbAdsList = ArrayList<BellalinAdResponse.Ads>()
        for (ad in adResponse.ads) {
            if (ad.creative == null) {
                pbAdsList.add(ad)
            }
        }
        for (ad in pbAdsList) {
            val adapterConfig = AdapterAdConfiguration(
                context,
                ad.lineItemMeta!!,
                networkConfig = serverConfig.pbAdapterMap?.get(ad.networkId)!!.adapterMeta,
                tpName = serverConfig.pbAdapterMap?.get(ad.networkId)!!.adapterName!!,
                adSize = adRequest!!.adSize,
            )
            val pbAdapter = AdapterLoader.getNativeAdapter(adapterConfig)
            if (pbAdapter != null) {
                adapterStates[pbAdapter] = InternalAdapterInfo(
                    adTrackers = ad.adTrackers,
                    bellalinAdData = ad.bellalinAdData
                )
                pbAdaptersList.add(
                    PosBidFlow.PbItem(
                        adapterConfig,
                        pbAdapter,
                        serverConfig.pbAdapterMap?.let {
                            // The per-network timeout, the load function and the shared state map
                            // are passed to each item, so the flow can load adapters and read
                            // their states itself.
                            it[ad.networkId]
                        }!!.timeout!!,
                        ::loadAdViaAdapter, adapterStates
                    )
                )
            }
        }
        return pbAdaptersList
    }


}
