/*
 * Runs banner ad loading for one placement on top of AdManager. handleAdResponse turns the
 * response's creative-less ads into passive bidders, each backed by an adapter, and hands them to
 * a PosBidFlow; when there are none, it renders the S2S ad directly. PosBidFlow drives loading
 * through loadAdViaAdapter, which suspends until the adapter reports success or failure, and then
 * reports its pick to auctionComplete. The winner becomes currentAdapter and its banner view goes
 * to the BannerViewListener, while cancelLoading times out and removes the rest. Per-adapter
 * state, latencies and tracker data live in the inherited adapterStates map, which most of these
 * steps read and update.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

import android.content.Context
import android.os.SystemClock
import android.view.View

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The constructor takes a BannerViewListener and passes it to AdManager as listener; the casts of
 * listener to BannerViewListener further down rely on this.
 */
internal class AWBannerManager(
    context: Context, mediationServerConfig: MediationServerConfig,
    listener: BannerViewListener
) : AdManager(context, mediationServerConfig, listener) {

    private val tag = AWBannerManager::class.java.simpleName
    /**
     * The adapter whose ad is shown. It is set when the auction or the S2S render succeeds.
     * Adapter callbacks forward display, click and impression events only while this is non-null.
     */
    private var currentAdapter: BellalinBaseBannerAdapter? = null
    /**
     * The passive-bidder flow for the current response. It is rebuilt by loadPassiveBidders and
     * reset at the end of cancelLoading.
     */
    private var passiveBidders: PosBidFlow<BellalinBaseBannerAdapter>? = null
    /**
     * Holds a weak reference to the callback object each load registers, keyed by adapter.
     * cancelLoading and the end of renderS2SBidder clear all entries.
     */
    private val listenerMap: MutableMap<BellalinBaseBannerAdapter, WeakReference<BellalinBannerAdapterListener>> =
        HashMap()

    override fun requestAds() {
        // Removes the adapter kept from the previous load before anything new starts, so an old
        // banner adapter is not left current.
        currentAdapter?.let { removeAdapter(it) }
        currentAdapter = null
    }

    override fun getAdData(): BellalinAdData? {
        // Returns null both when no adapter is current and when the current adapter has no state
        // entry.
        currentAdapter?.let { return adapterStates[it]?.bellalinAdData }
        return null
    }

    override fun getAdType(): AdType {
        return AdType.BANNER
    }

    override fun isRenderable(): Boolean {
        return true
    }

    /**
     * For Impression Tracker. Usually to be called by bellalin sdk.  In certain cases, network sdk can itself fire the impression
     */
    internal fun trackImpression() {
        // onLoadSuccess stored the load-success time in renderLatency. This replaces it with what
        // DurationUtil.difference computes from that mark and now. It throws if no adapter is
        // current.
        adapterStates[currentAdapter!!]?.renderLatency =
            DurationUtil.difference(
                adapterStates[currentAdapter!!]?.renderLatency,
                SystemClock.elapsedRealtime()
            )
        // Fires the impression tracker with the state of the current adapter, including the
        // renderLatency just computed.
        EventTracker.firedTrackers(
            adapterStates[currentAdapter!!],
            BellalinAdResponse.TrackerType.TRACKER_IMPRESSION
        )
    }

    internal fun getCurrentAdapter(): BellalinBaseBannerAdapter? {
        return currentAdapter
    }

    internal fun getBannerView(): View? {
        return currentAdapter?.getBannerView()
    }

    /**
     * Returns null when no adapter is current. True means the network's onAdImpression callback is
     * ignored and trackImpression must be driven from outside.
     */
    internal fun shouldHandleImpression(): Boolean? {
        return currentAdapter?.shouldHandleImpressionByBellalin()
    }

    interface BannerViewListener : AdManager.AdEventListener {
        fun onBannerLoaded(view: View)
        fun onBannerExpanded(view: View)
        fun onBannerCollapsed(view: View)
    }

    override fun cancelLoading() {
        logMessage("Cancelling Passive Bidder flow")
        listenerMap.clear()
        // Check internal states of adaptee
        // Fire network_no_fill for still loading adapters
        passiveBidders?.listOfPBItems?.filter {
            adapterStates[it.adapter]?.adapterState == LoadState.LOADING
        }?.forEach {
            // Only items still LOADING when the flow is cancelled reach here. They are closed as
            // FAILED with an AuctionTimeOut reason so their no-fill tracker carries a drop reason.
            adapterStates[it.adapter]?.adapterState = LoadState.FAILED
            adapterStates[it.adapter]?.dropReason =
                BellalinAdRequestStatus.AuctionTimeOut::class.java.simpleName
            // The descriptor comes from the inherited response's auctionTimeoutSource rather than
            // from the adapter.
            adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
            // Closes the network-latency start mark set in loadAdViaAdapter, using the cancel time
            // as the end.
            adapterStates[it.adapter]?.networkLatency =
                DurationUtil.difference(
                    adapterStates[it.adapter]?.networkLatency,
                    SystemClock.elapsedRealtime()
                )
            // The filter above only passes items whose state entry exists, so this !! finds one.
            adapterStates[it.adapter]!!.errorCode = BellalinAdRequestStatus.AuctionTimeOut
            EventTracker.firedTrackers(
                adapterStates[it.adapter],
                BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
            )
        }

        //Destroy adapters that are not loaded
        passiveBidders?.listOfPBItems?.filter {
            // This second pass also catches the items just marked FAILED. LOADED adapters,
            // including a winner passed to auctionComplete, are kept.
            adapterStates[it.adapter]?.adapterState != LoadState.LOADED
        }?.forEach {
            removeAdapter(it.adapter)
        }
        // Reset comes after removal because the item list is read by both passes above.
        passiveBidders?.reset()
    }

    internal fun setCurrentAdapter(adapter: BellalinBaseBannerAdapter?) {
        currentAdapter = adapter
    }

    fun logMessage(msg: String) {
        LogConfig.logger.logWithThrowable("AWBannerManager", msg)
    }

    /**
     * Passed to PosBidFlow.startAuction as the completion callback. It only launches a coroutine
     * in scope and returns without waiting for it.
     */
    private suspend fun auctionComplete(item: PosBidFlow.PbItem<BellalinBaseBannerAdapter>) {
        scope.launch() {
            LogConfig.logger.log(LogLevel.DEBUG, tag, "Bellalin Auction Completed")
            currentAdapter = item.adapter
            logMessage("Final callback to pub given")

            // The item handed over may have failed. Only a LOADED winner is shown; any other
            // result falls back to S2S or no-fill.
            if (adapterStates[currentAdapter!!]?.adapterState == (LoadState.LOADED)) {
                // Measures time since the request started, so requestStartTime must already be set
                // or this throws.
                adapterStates[currentAdapter!!]?.auctionLatency =
                    SystemClock.elapsedRealtime() - requestStartTime!!
                adapterStates[currentAdapter!!]?.loadLatency =
                    loadLatency
                EventTracker.firedTrackers(
                    adapterStates[currentAdapter!!],
                    BellalinAdResponse.TrackerType.TRACKER_AD_FILL
                )
                // Fill tracker, loss trackers, then cancelLoading. The winner is LOADED, so
                // cancelLoading keeps it while it fails and removes the still-pending bidders.
                sendBidLossTrackers()
                cancelLoading()
                startAuction()
                // A loaded adapter with no view still ends the request, as an AdapterError
                // failure.
                currentAdapter!!.getBannerView()?.let { (listener as BannerViewListener).onBannerLoaded(it) }
                    ?: listener.onAdFailed(
                        BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError("Banner View not available")
                    )
            } else {
                // The winning item did not load, so the S2S ad is tried if the response carried
                // one; otherwise the request ends as a no-fill. The failed item is not current.
                currentAdapter = null
                cancelLoading()
                startAuction()
                // ads is the inherited S2S ad. When it is null, nothing is left to try and the
                // request ends as AuctionNoFill.
                if (ads == null) {
                    val noFillError = BellalinAdRequestStatus.AuctionNoFill
                    listener.onAdFailed(noFillError)
                    notifyNoFill(noFillError)
                } else {
                    renderS2SBidder()
                }
            }
        }
    }

    /**
     * Suspends until the adapter calls onLoadSuccess (true) or onLoadFailed (false). The callback
     * object also forwards later ad events for this adapter.
     */
    private suspend fun loadAdViaAdapter(
        configuration: AdapterAdConfiguration,
        adapter: BellalinBaseBannerAdapter
    ): Boolean = suspendCancellableCoroutine { cont ->
        val adapterListener: BellalinBannerAdapterListener = object : BellalinBannerAdapterListener {
            // The click tracker uses the state of the adapter this listener was made for. A
            // listener fires nothing until some adapter is current.
            override fun onAdClicked() {
                if (currentAdapter != null) {
                    EventTracker.firedTrackers(
                        adapterStates[adapter],
                        BellalinAdResponse.TrackerType.TRACKER_CLICK
                    )
                    // Reports the click to the publisher listener with an empty map.
                    listener.onAdTracked(HashMap())
                }
            }

            override fun onAdCollapsed() {
                // Expand and collapse pass the current adapter's view, not a view taken from this
                // callback's adapter.
                currentAdapter?.getBannerView()?.let { (listener as BannerViewListener).onBannerCollapsed(it) }
            }

            override fun onAdDismissed() {
                if (currentAdapter != null) {
                    listener.onAdDismissed()
                }
            }

            override fun onAdDisplayed() {
                if (currentAdapter != null) {
                    listener.onAdDisplayed()
                }
            }

            override fun onAdExpanded() {
                currentAdapter?.getBannerView()?.let { (listener as BannerViewListener).onBannerExpanded(it) }
            }

            override fun onAdImpression() {
                if (currentAdapter != null) {
                    // Impressions handled by Bellalin are not tracked from the network callback
                    if (currentAdapter!!.shouldHandleImpressionByBellalin()) {
                        return
                    }
                    // Impression FIRED
                    trackImpression()
                    // onAdLoaded is sent at impression time with the current adapter's ad data,
                    // not when loading finishes.
                    listener.onAdLoaded(adapterStates[currentAdapter!!]?.bellalinAdData)
                }
            }

            // Leaving the app is reported to the publisher as a click.
            override fun onAdUserLeftApplication() {
                if (currentAdapter != null) {
                    listener.onAdClicked()
                }
            }

            override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                logMessage("load failure Msg: " + errorCode.message)
                // Records the failure before resuming, so renderS2SBidder and cancelLoading can
                // read errorCode and the FAILED state.
                adapterStates[adapter]?.adapterState = LoadState.FAILED
                adapterStates[adapter]?.networkLatency =
                    DurationUtil.difference(
                        adapterStates[adapter]?.networkLatency,
                        SystemClock.elapsedRealtime()
                    )
                adapterStates[adapter]?.dropReason =
                    errorCode.javaClass.simpleName
                adapterStates[adapter]?.dropDescriptor =
                    errorCode.message
                adapterStates[adapter]?.errorCode = errorCode
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                )
                cont.resume(false)
            }

            override fun onLoadSuccess() {
                logMessage("load success")
                adapterStates[adapter]?.adapterState = LoadState.LOADED
                adapterStates[adapter]?.networkLatency =
                    DurationUtil.difference(
                        adapterStates[adapter]?.networkLatency,
                        SystemClock.elapsedRealtime()
                    )
                // Starts the render-latency mark that trackImpression later closes.
                adapterStates[adapter]?.renderLatency =
                    SystemClock.elapsedRealtime()
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.TRACKER_NETWORK_FILL
                )
                cont.resume(true)
            }
        }
        // Registers the callback object in listenerMap before the load starts.
        listenerMap[adapter] = WeakReference(adapterListener)
        // The state is set to LOADING before adapter.load. This is what cancelLoading looks for
        // when it times out pending adapters.
        adapterStates[adapter]?.adapterState = LoadState.LOADING
        // Start mark for network latency. onLoadSuccess, onLoadFailed or cancelLoading replaces it
        // with the duration.
        adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
        EventTracker.firedTrackers(
            adapterStates[adapter],
            BellalinAdResponse.TrackerType.TRACKER_NETWORK_LOAD
        )
        adapter.load(configuration, adapterListener)
        logMessage("load started")
    }

    // Loads passive bidders if present, otherwise renders the S2S bidder
    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val bidders = buildBidderList(adResponse)
        // With no usable passive bidder, the auction is started right away and only the S2S ad can
        // fill.
        if (bidders.isEmpty()) {
            startAuction()
            if (ads == null) {
                // No passive adapter and no S2S ad, so this is reported as AdapterNotFound, not as
                // a plain no-fill.
                listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
                notifyNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
                return
            }
            LogConfig.logger.log(LogLevel.DEBUG, tag, "Bellalin Auction Completed")
            renderS2SBidder()
            return
        }
        loadPassiveBidders(bidders)
    }

    // Load PB Adaptees
    private suspend fun loadPassiveBidders(
        pbAdaptersList: ArrayList<PosBidFlow.PbItem<BellalinBaseBannerAdapter>>
    ) {
        // The batch size comes from the banner client config, which must be present or this
        // throws.
        passiveBidders = PosBidFlow(
            pbAdaptersList,
            clientConfig.banner!!.windowBatchSize
        )
        LogConfig.logger.log(LogLevel.DEBUG, tag, "Loading Passive Bidders")
        passiveBidders!!.startAuction(::auctionComplete)
    }

    // Renders ad from S2S-Bidder
    private suspend fun renderS2SBidder() {
        LogConfig.logger.log(LogLevel.DEBUG, tag, "Render S2S Bidder")
        // If no configuration is selected, the method returns without calling the listener.
        val configuration = selectAdapterConfiguration() ?: return
        val adapter = AdapterLoader.getBannerAdapter(configuration)
        if (adapter == null) {
            listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(
                configuration.mTPName))
            cancelSSWBorHBFlow(status = BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(
                configuration.mTPName))
            listenerMap.clear()
            return
        }
        // Any network other than "Bellalin" is treated as a header-bidding adapter, which decides its
        // timeout in getAdapterTimeout.
        val isBellalinDemand = configuration.mTPName == "Bellalin"
        // The state entry is created here because S2S ads are not added to adapterStates by
        // buildBidderList. loadLatency and requestStartTime must be non-null.
        adapterStates[adapter] = InternalAdapterInfo(
            isHbAdapter = !isBellalinDemand,
            isS2SAd = isBellalinDemand,
            loadLatency = loadLatency!!,
            adTrackers = ads?.adTrackers,
            auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!,
            bellalinAdData = ads?.bellalinAdData)
        // Called before loading starts. Its timeout comes from getAdapterTimeout, which depends on
        // the isHbAdapter flag set just above.
        handleRenderTimeout(adapter)
        if (loadAdViaAdapter(configuration, adapter)) {
            currentAdapter = adapter
            adapter.getBannerView()?.let {
                // The success path calls cancelSSWBorHBFlow without arguments. The failure paths
                // below pass the adapter and the error.
                cancelSSWBorHBFlow()
                EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_AD_FILL)
                (listener as BannerViewListener).onBannerLoaded(it)
            } ?: run {
                // Prefers the error recorded by onLoadFailed and falls back to a generic
                // missing-view error.
                val noAdError =
                    adapterStates[adapter]?.errorCode
                        ?: BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError("Banner View not available")
                listener.onAdFailed(noAdError)
                cancelSSWBorHBFlow(adapter, noAdError)
            }
        } else {
            // A load that failed without a recorded error is reported as AuctionNoFill.
            val noAdError = adapterStates[adapter]?.errorCode
                ?: BellalinAdRequestStatus.AuctionNoFill
            listener.onAdFailed(noAdError)
            cancelSSWBorHBFlow(adapter, noAdError)
        }
        // Drops the callback references for this render whether it filled or failed.
        listenerMap.clear()
    }

    private fun buildBidderList(
        adResponse: BellalinAdResponse
    ): ArrayList<PosBidFlow.PbItem<BellalinBaseBannerAdapter>> {
        val bidders = ArrayList<PosBidFlow.PbItem<BellalinBaseBannerAdapter>>()
        // Only ads without a creative become passive bidders. For example, three ads of which two
        // lack a creative, with one of those whose adapter AdapterLoader cannot provide, give a
        // list of one.
        adResponse.ads.filter {
            it.creative == null
        }.forEach {
            // Each bidder's network must be in pbAdapterMap with an adapterName, the ad needs
            // lineItemMeta, and adRequest must be set; otherwise a !! throws.
            val config = AdapterAdConfiguration(
                context,
                it.lineItemMeta!!,
                networkConfig = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterMeta,
                tpName = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterName!!,
                adSize = adRequest!!.adSize
            )
            val adapter = AdapterLoader.getBannerAdapter(config)
            // An ad whose adapter cannot be loaded is skipped quietly and gets no state entry.
            if (adapter != null) {
                adapterStates[adapter] = InternalAdapterInfo(
                    adTrackers = it.adTrackers,
                    bellalinAdData = it.bellalinAdData
                )
                // Each item carries its network's timeout and loadAdViaAdapter, so PosBidFlow
                // decides when each adapter loads.
                bidders.add(PosBidFlow.PbItem(
                    config,
                    adapter,
                    serverConfig.pbAdapterMap?.get(it.networkId)!!.timeout!!,
                    ::loadAdViaAdapter,
                    adapterStates
                ))
            }
        }
        return bidders
    }

    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        // Header-bidding adapters use the S2S ad's own timeout, then the hbAdapterMap timeout for
        // its network. All others use the banner s2sRenderTimeOut.
        return if (adapterStates[adapter]?.isHbAdapter == true)
                ads!!.timeout ?: serverConfig.hbAdapterMap?.get(ads!!.networkId)!!.timeout!!
            else clientConfig.banner!!.s2sRenderTimeOut
    }
}
