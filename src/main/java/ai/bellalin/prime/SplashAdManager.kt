/*
 * Runs the splash ad auction that follows a server response. Ads without a creative become
 * passive-bidder items, each pairing a splash adapter with its configuration and timeout, and
 * PosBidFlow loads them in windows of the configured batch size. Each load suspends until the
 * adapter's listener reports success or failure, and that listener updates the shared
 * adapterStates entry and fires trackers. When PosBidFlow hands back its best item,
 * auctionComplete makes that adapter currentAdapter and either calls onReady or reports a no-fill.
 * cancelLoading then records adapters still loading as timed out and drops every adapter that did
 * not load.
 */
package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.sdk.adapters.AdViewConfiguration
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter
import ai.bellalin.sdk.adapters.BellalinSplashAdapterListener

import android.content.Context
import android.os.SystemClock
import android.view.View

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

internal class SplashAdManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: AdStateMachine.VideoAdListener,
) : AdManager(context, mediationServerConfig, listener) {
    private var currentAdapter: BellalinBaseSplashAdapter? = null
    private var passiveBidders: PosBidFlow<BellalinBaseSplashAdapter>? = null
    /**
     * Weak references to the listener created for each adapter in loadAdViaAdapter, keyed by
     * adapter; cancelLoading empties the map.
     */
    private var adapterListeners: MutableMap<BellalinBaseSplashAdapter, WeakReference<BellalinSplashAdapterListener>> =
        mutableMapOf()

    /**
     * Returns -1 for every adapter. The timeouts PosBidFlow uses come from each network's
     * pbAdapterMap entry in buildPassiveBidderList.
     */
    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return -1
    }

    /**
     * Ends with currentAdapter null. Until a later auction picks a winner, getAdData and
     * getSplashAdView return null and the adapter callbacks guarded by currentAdapter stop
     * reaching the listener.
     */
    override fun requestAds() {
        currentAdapter?.also {
            setCurrentAdapter(it)
        }
        currentAdapter = null
    }

    /**
     * Data of the auction winner; null before auctionComplete runs or after requestAds.
     */
    override fun getAdData(): BellalinAdData? {
        return currentAdapter?.let {
            adapterStates[it]?.bellalinAdData
        }
    }

    override fun getAdType(): AdType {
        return AdType.SPLASH
    }

    override fun isRenderable(): Boolean {
        return true
    }

    private fun getCurrentAdapter(): BellalinBaseSplashAdapter? {
        return currentAdapter
    }

    private fun setCurrentAdapter(adapter: BellalinBaseSplashAdapter?) {
        currentAdapter = adapter
    }

    private fun logMessage(msg: String) {
        LogConfig.logger.logWithThrowable("AWSplashManager", msg)
    }

    override fun cancelLoading() {
        logMessage("Cancelling Passive Bidder flow")
        adapterListeners.clear()

        // Adapters still LOADING when the flow stops are recorded as AuctionTimeOut failures, with
        // a no-fill tracker, so they are reported like adapters that failed on their own.
        passiveBidders?.let { passiveBidder ->
            val timedOutNetworks = passiveBidder.listOfPBItems.filter {
                adapterStates[it.adapter]?.adapterState == LoadState.LOADING
            }

            timedOutNetworks.forEach {
                adapterStates[it.adapter]?.adapterState = LoadState.FAILED
                adapterStates[it.adapter]?.dropReason =
                    BellalinAdRequestStatus.AuctionTimeOut::class.java.simpleName
                adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource

                // networkLatency still holds the start timestamp set in loadAdViaAdapter, so
                // difference turns it into the time the adapter spent loading before the cutoff.
                adapterStates[it.adapter]?.networkLatency =
                    DurationUtil.difference(adapterStates[it.adapter]?.networkLatency, SystemClock.elapsedRealtime())

                adapterStates[it.adapter]?.errorCode = BellalinAdRequestStatus.AuctionTimeOut

                EventTracker.firedTrackers(
                    adapterStates[it.adapter],
                    BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                )
            }
        }

        // Every adapter that is not LOADED is removed, including the timeouts just marked
        // FAILED; LOADED ones are skipped, so the auction winner survives this call.
        passiveBidders?.listOfPBItems?.filter {
            adapterStates[it.adapter]?.adapterState != LoadState.LOADED
        }?.forEach {
            removeAdapter(it.adapter)
        }

        // Runs after the removals above, once every item has been examined.
        passiveBidders?.reset()
    }

    /**
     * Suspends until the adapter calls onLoadSuccess, giving true, or onLoadFailed, giving false.
     * Each adapter must report exactly one load outcome, because resuming the same continuation
     * twice throws.
     */
    private suspend fun loadAdViaAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseSplashAdapter,
    ): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val adapterListener = object : BellalinSplashAdapterListener {
                // Each ad-lifecycle callback below forwards only while currentAdapter is non-null.
                // The check is that some winner exists, not that this adapter is the winner.
                override fun onAdClicked() {
                    currentAdapter?.also {
                        EventTracker.firedTrackers(
                            adapterStates[adapter],
                            BellalinAdResponse.TrackerType.TRACKER_CLICK
                        )
                        listener.onAdTracked(HashMap())
                    }
                }

                override fun onAdDismissed() {
                    currentAdapter?.also {
                        listener.onAdDismissed()
                    }
                }

                override fun onAdDisplayed() {
                    currentAdapter?.also {
                        listener.onAdDisplayed()
                    }
                }

                // The publisher's onAdLoaded fires here, at impression, not when the load
                // succeeds. renderLatency changes from the load-success timestamp into the time
                // from load to impression.
                override fun onAdImpression() {
                    currentAdapter?.also {
                        adapterStates[adapter]?.renderLatency =
                            DurationUtil.difference(adapterStates[adapter]?.renderLatency, SystemClock.elapsedRealtime())
                        EventTracker.firedTrackers(
                            adapterStates[adapter],
                            BellalinAdResponse.TrackerType.TRACKER_IMPRESSION
                        )
                        listener.onAdLoaded(adapterStates[adapter]?.bellalinAdData)
                    }
                }

                // Leaving the app is reported to the listener as onAdClicked. onAdClicked itself
                // only fires the click tracker and onAdTracked.
                override fun onAdUserLeftApplication() {
                    currentAdapter?.also {
                        listener.onAdClicked()
                    }
                }

                override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                    logMessage("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    adapterStates[adapter]?.networkLatency =
                        DurationUtil.difference(adapterStates[adapter]?.networkLatency, SystemClock.elapsedRealtime())

                    // The drop reason is the error's class name, for example AdapterNotFound, and
                    // the descriptor is its message.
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
                    // renderLatency temporarily holds the load-success timestamp;
                    // onAdImpression turns it into a latency with difference().
                    adapterStates[adapter]?.renderLatency = SystemClock.elapsedRealtime()
                    EventTracker.firedTrackers(
                        adapterStates[adapter],
                        BellalinAdResponse.TrackerType.TRACKER_NETWORK_FILL
                    )
                    continuation.resume(true)
                }
            }
            // The listener, the LOADING state and the start timestamp are all in place before
            // adapter.load. A callback made during load therefore finds a timestamp to measure
            // from.
            this@SplashAdManager.adapterListeners[adapter] = WeakReference(adapterListener)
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

    /**
     * Builds the view from the winning adapter using the optional parent and convert views.
     * Returns null when no winner is set.
     */
    fun getSplashAdView(adViewConfiguration: BellalinNativeAdViewConfiguration?): View? {
        return currentAdapter?.getSplashAdView(
            AdViewConfiguration(
                context,
                adViewConfiguration?.parentView,
                adViewConfiguration?.parentViewWidth,
                adViewConfiguration?.convertView,
            )
        )
    }

    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        val pbAdaptersList = buildPassiveBidderList(adResponse)

        // No usable adapter was built. The auction is reset, and AdapterNotFound is reported both
        // to the listener and through notifyNoFill.
        if (pbAdaptersList.isEmpty()) {
            startAuction()
            listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            notifyNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            LogConfig.logger.log(LogLevel.DEBUG, "[Bellalin]", "Bellalin Auction Completed")
            return
        }

        loadPassiveBidders(
            pbAdaptersList,
        )
    }

    private suspend fun loadPassiveBidders(
        pbAdaptersList: ArrayList<PosBidFlow.PbItem<BellalinBaseSplashAdapter>>,
    ) {
        // A missing splash config or batch size makes the `!!` below throw NullPointerException.
        val windowBatchSize = clientConfig.splash?.windowBatchSize
        passiveBidders = PosBidFlow(
            pbAdaptersList,
            windowBatchSize!!
        )
        LogConfig.logger.log(LogLevel.DEBUG, "[Bellalin]", "Loading Passive Bidders.")
        passiveBidders!!.startAuction(::auctionComplete)
    }

    /**
     * Runs in scope as a coroutine, so the callback from PosBidFlow returns at once. On a LOADED
     * winner, the order is fill tracker, bid-loss trackers, then cancelLoading (which keeps LOADED
     * adapters, so the winner stays), then startAuction, and onReady comes last. Any other state
     * is treated as an auction no-fill.
     */
    private fun auctionComplete(bestAvailablePBItem: PosBidFlow.PbItem<BellalinBaseSplashAdapter>) {
        scope.launch {
            LogConfig.logger.log(LogLevel.DEBUG, "[Bellalin]", "Bellalin Auction Completed.")
            setCurrentAdapter(bestAvailablePBItem.adapter)

            logMessage("Final callback to pub given")
            val adapterInfo = adapterStates[currentAdapter!!]
            if (adapterInfo?.adapterState == LoadState.LOADED) {
                // Example: a request started at 10,000 ms elapsed and completed at 10,850 ms gives
                // an auctionLatency of 850 ms.
                adapterInfo.auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
                // Unqualified loadLatency is the manager's own property, the fetch's latency, not
                // the adapter's.
                adapterInfo.loadLatency = loadLatency
                EventTracker.firedTrackers(
                    adapterStates[currentAdapter!!],
                    BellalinAdResponse.TrackerType.TRACKER_AD_FILL
                )
                sendBidLossTrackers()
                cancelLoading()
                startAuction()

                (listener as AdStateMachine.VideoAdListener).onReady()
            } else {
                startAuction()
                val requestStatus = BellalinAdRequestStatus.AuctionNoFill
                listener.onAdFailed(requestStatus)
                cancelLoading()
                notifyNoFill(requestStatus)
            }
        }
    }

    private fun buildPassiveBidderList(adResponse: BellalinAdResponse): ArrayList<PosBidFlow.PbItem<BellalinBaseSplashAdapter>> {
        val pbAdaptersList = ArrayList<PosBidFlow.PbItem<BellalinBaseSplashAdapter>>()
        // Only ads whose creative is null go through passive bidding.
        val adsWithoutCreative = adResponse.ads.filter { it.creative == null }

        adsWithoutCreative.forEach {
            // Each of these ads needs lineItemMeta and a pbAdapterMap entry for its networkId with
            // an adapterName and a timeout; if any is missing, a `!!` throws and the whole list
            // build fails.
            val adapterAdConfiguration = AdapterAdConfiguration(
                context = context,
                mLineItemConfig = it.lineItemMeta!!,
                networkConfig = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterMeta,
                tpName = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterName!!,
                adSize = adRequest!!.adSize
            )

            val adapter = AdapterLoader.getSplashAdapter(adapterAdConfiguration)
            // If AdapterLoader returns no adapter, the ad is skipped, with no state entry and no
            // tracker.
            if (adapter != null) {
                // The state entry is created before the item, and the same adapterStates map is
                // handed to the item, so PosBidFlow and the listener callbacks read and write
                // shared entries.
                adapterStates[adapter] = InternalAdapterInfo(
                    adTrackers = it.adTrackers,
                    bellalinAdData = it.bellalinAdData,
                )
                pbAdaptersList.add(
                    PosBidFlow.PbItem(
                        adapterAdConfiguration,
                        adapter,
                        serverConfig.pbAdapterMap?.get(it.networkId)!!.timeout!!,
                        this::loadAdViaAdapter,
                        adapterStates
                    )
                )
            }
        }
        return pbAdaptersList
    }
}
