/*
 * Drives interstitial ad loading after the base class has handled a server response. Ads that
 * carry a line item but no creative become passive bidders run through a PosBidFlow, and when
 * there are none the server-selected ad is rendered directly through renderS2sBidder. Every
 * adapter load goes through loadAdViaAdapter, which suspends until the adapter reports success or
 * failure and records state, latency and trackers in the shared adapterStates map. The winning
 * adapter becomes currentAdapter, which isRenderable, getAdData, showAd and the forwarded display
 * callbacks all depend on. When the passive auction finishes, auctionComplete either reports the
 * loaded winner or falls back to the S2S path.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.core.protocol.BellalinAdResponse.TrackerType
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.prime.PosBidFlow.PbItem
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.content.Context
import android.os.SystemClock

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class InterstitialAdManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: InterstitialListener
) : AdManager(context, mediationServerConfig, listener) {
    /**
     * Listeners are held only weakly. The map is cleared by cancelLoading and at the end of every
     * renderS2sBidder call.
     */
    var adapterListeners: MutableMap<BellalinBaseInterstitialAdapter, WeakReference<BellalinInterstitialAdapterListener>> = HashMap()
    /**
     * Set only by a successful renderS2sBidder or by auctionComplete, and cleared by requestAds or
     * by a failed auction.
     */
    var currentAdapter: BellalinBaseInterstitialAdapter? = null
    /**
     * Rebuilt by loadPassiveBidders for each response with passive bidders, and reset by
     * cancelLoading.
     */
    private var passiveBidders: PosBidFlow<BellalinBaseInterstitialAdapter>? = null
    var pendingBidder: PbItem<BellalinBaseInterstitialAdapter>? = null
    private val tag = InterstitialAdManager::class.java.simpleName

    companion object {
        fun onPrepare() {}
        fun onRelease() {}
    }

    /**
     * onAdLoaded() reports the load success, which AdController.notifyLoadSuccess turns into the
     * LOADED state and the publisher's onAdLoadSucceeded.
     */
    internal interface InterstitialListener : AdEventListener {
        fun onAdLoaded()
    }

    override fun getAdType(): AdType { return AdType.INTERSTITIAL }

    /**
     * Returns false whenever no adapter is current, for example before any auction completes or
     * after requestAds.
     */
    override fun isRenderable(): Boolean { return currentAdapter?.isReady() ?: false }

    override fun getAdData(): BellalinAdData? { return currentAdapter?.let { adapterStates[it]?.bellalinAdData }}

    /**
     * The caller must make sure an adapter is current, because the !! on the next line throws when
     * currentAdapter is null.
     */
    fun showAd() {
        // Stores a start timestamp, not a duration. onAdImpression later replaces it with the
        // elapsed time through DurationUtil.difference.
        adapterStates[currentAdapter!!]?.renderLatency = SystemClock.elapsedRealtime()
        currentAdapter?.show()
    }

    /**
     * Releases the shown adapter once it is dismissed, so isRenderable is false until the next
     * load. Passive bidders are removed by cancelLoading.
     */
    override fun requestAds() {
        // Drops the previous winner before a new request, so a stale adapter is never rendered.
        currentAdapter?.let {
            removeAdapter(it)
        }
        currentAdapter = null
    }

    /**
     * Bidders still LOADING are marked FAILED with an auction-timeout reason and fire no-fill
     * trackers. Every bidder not LOADED is then removed, so loaded adapters stay registered,
     * including the winner passed to auctionComplete.
     */
    override fun cancelLoading() {
        logMessage("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        // let's fire the loss events
        passiveBidders?.listOfPBItems?.filter {
            adapterStates[it.adapter]?.adapterState == LoadState.LOADING
        }?.forEach {
            adapterStates[it.adapter]?.adapterState = LoadState.FAILED
            adapterStates[it.adapter]?.dropReason = BellalinAdRequestStatus.AuctionTimeOut::class.java.simpleName
            adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
            // networkLatency held the load start timestamp set in loadAdViaAdapter. Here it
            // becomes the time spent loading until the cut-off.
            adapterStates[it.adapter]?.networkLatency = DurationUtil.difference(adapterStates[it.adapter]?.networkLatency, SystemClock.elapsedRealtime())
            adapterStates[it.adapter]!!.errorCode = BellalinAdRequestStatus.AuctionTimeOut
            EventTracker.firedTrackers(adapterStates[it.adapter], TrackerType.TRACKER_NETWORK_NO_FILL)
        }
        // remove every adapter that has not finished loading
        passiveBidders?.listOfPBItems?.filter { adapterStates[it.adapter]?.adapterState != LoadState.LOADED }
            ?.forEach { removeAdapter(it.adapter) }
        passiveBidders?.reset()
    }

    fun logMessage(msg: String) {
        LogConfig.logger.logWithThrowable("AWInterstitialManager", msg)
    }

    /**
     * HB adapters use the timeout from the response's ads, falling back to the hbAdapterMap entry
     * for that network. All other adapters use the interstitial s2sRenderTimeOut. The HB branch
     * needs ads to be non-null.
     */
    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return if (adapterStates[adapter]?.isHbAdapter == true) {
            ads!!.timeout ?: (serverConfig.hbAdapterMap!![ads!!.networkId]!!.timeout!!)
        }else {
            clientConfig.interstitial!!.s2sRenderTimeOut
        }
    }

    /**
     * Each bidder's network must have a pbAdapterMap entry with an adapterName and a timeout, or
     * the !! calls throw. Ads whose adapter AdapterLoader cannot create are skipped. For example,
     * three ads, one with a creative and two bidders of which one adapter fails to load, give a
     * list of one.
     */
    private fun buildBidderList(adResponse: BellalinAdResponse):ArrayList<PbItem<BellalinBaseInterstitialAdapter>>{
        val bidderList = ArrayList<PbItem<BellalinBaseInterstitialAdapter>>()
        val bidderAdSets = adResponse.ads.filter {
            it.lineItemId != null && it.creative == null
        }
        bidderAdSets.forEach { adSet ->
            val lineItemMeta = adSet.lineItemMeta!!
            val adConfig = AdapterAdConfiguration(context, lineItemMeta, null, 0,
                serverConfig.pbAdapterMap!![adSet.networkId]!!.adapterMeta,
                serverConfig.pbAdapterMap!![adSet.networkId]!!.adapterName!!, adRequest!!.adSize
            )
            AdapterLoader.getInterstitialAdapter(adConfig)?.let {
                // State is registered before the PbItem exists, so the load callbacks in
                // loadAdViaAdapter always find an entry for this adapter.
                adapterStates[it] = InternalAdapterInfo(
                    adTrackers = adSet.adTrackers,
                    bellalinAdData = adSet.bellalinAdData
                )
                bidderList.add(PbItem(
                    adConfig,
                    it,
                    serverConfig.pbAdapterMap!![adSet.networkId]!!.timeout!!,
                    ::loadAdViaAdapter, adapterStates )
                )
            }
        }
        return bidderList
    }

    /**
     * windowBatchSize is required (!!). auctionComplete is handed to the flow as its completion
     * callback.
     */
    private suspend fun loadPassiveBidders(pbAdaptersList: ArrayList<PbItem<BellalinBaseInterstitialAdapter>>) {
        passiveBidders = PosBidFlow(
            pbAdaptersList,
            clientConfig.interstitial?.windowBatchSize!!
        )
        LogConfig.logger.log(
            message = "Loading Passive Bidders.",
            tag = tag,
            level = LogLevel.DEBUG
        )
        passiveBidders!!.startAuction(::auctionComplete)
    }

    /**
     * Returns without reporting anything when selectAdapterConfiguration yields null. Both failure
     * paths call onAdFailed before cancelSSWBorHBFlow.
     */
    private suspend fun renderS2sBidder() {
        LogConfig.logger.log( message = "Render S2S Bidder.", tag = tag, level = LogLevel.DEBUG )
        val adapterAdConfiguration = selectAdapterConfiguration()
        adapterAdConfiguration ?: return

        val selectedAdapter = AdapterLoader.getInterstitialAdapter(adapterAdConfiguration)
        if (selectedAdapter == null) {
            listener.onAdFailed(BellalinAdRequestStatus.AuctionNoFill)
            cancelSSWBorHBFlow(status = BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound(adapterAdConfiguration.mTPName))
        } else {
            // isS2SAd and isHbAdapter are always opposite, keyed on whether mTPName is "Bellalin".
            adapterStates[selectedAdapter] = InternalAdapterInfo(
                loadLatency = loadLatency!!,
                isS2SAd = adapterAdConfiguration.mTPName == "Bellalin",
                auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!,
                adTrackers = ads?.adTrackers,
                isHbAdapter = adapterAdConfiguration.mTPName != "Bellalin",
                bellalinAdData = ads?.bellalinAdData
            )
            // This is called before the load starts.
            handleRenderTimeout(selectedAdapter)
            if (loadAdViaAdapter(adapterAdConfiguration, selectedAdapter)) {
                // currentAdapter is set before onAdLoaded, because the display callbacks in
                // loadAdViaAdapter forward events only while an adapter is current.
                currentAdapter = selectedAdapter
                cancelSSWBorHBFlow()
                EventTracker.firedTrackers(adapterStates[selectedAdapter], TrackerType.TRACKER_AD_FILL)
                (listener as InterstitialListener).onAdLoaded()
            } else {
                // Uses the code that onLoadFailed recorded, or AuctionNoFill if none was recorded.
                val errorCode = adapterStates[selectedAdapter]?.errorCode ?: BellalinAdRequestStatus.AuctionNoFill
                listener.onAdFailed(errorCode)
                cancelSSWBorHBFlow(selectedAdapter, errorCode)
            }
        }
        adapterListeners.clear()
    }

    /**
     * Passive bidders take priority. The S2S path runs only when buildBidderList yields nothing,
     * and a missing ads entry reports AdapterNotFound through both onAdFailed and notifyNoFill.
     */
    override suspend fun handleAdResponse(adRequest: AdRequest, adResponse: BellalinAdResponse, loadLatency: Long) {
        super.handleAdResponse(adRequest, adResponse, loadLatency)
        // collect the passive bidders from the response
        val pbAdaptersList = buildBidderList(adResponse)
        if (pbAdaptersList.isEmpty()) {
            startAuction()
            if (this.ads == null) {
                listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
                notifyNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            } else {
                LogConfig.logger.log( message = "Bellalin Auction Completed", tag = tag, level = LogLevel.DEBUG )
                renderS2sBidder() // for showing S2S Bidders
            }
        } else {
            loadPassiveBidders(pbAdaptersList)
        }
    }

    /**
     * Resumes with true from onLoadSuccess and false from onLoadFailed. State is set to LOADING
     * and the start timestamp is stored before adapter.load, so either callback can turn
     * networkLatency into a duration.
     */
    private suspend fun loadAdViaAdapter(adapterAdConfiguration: AdapterAdConfiguration, adapter : BellalinBaseInterstitialAdapter): Boolean = suspendCancellableCoroutine { continuation ->
        val adapterListener = object : BellalinInterstitialAdapterListener {
            // This and the other display callbacks act only while some adapter is current. Here a
            // user leaving the app is reported as a click.
            override fun onAdUserLeftApplication() {
                currentAdapter?.let{
                    listener.onAdClicked() }
            }

            // Fires the click trackers, then sends onAdTracked with an empty map.
            override fun onAdClicked() {
                currentAdapter?.let{
                    EventTracker.firedTrackers(adapterStates[adapter], TrackerType.TRACKER_CLICK)
                    listener.onAdTracked(hashMapOf())
                }
            }

            override fun onAdDismissed() {
                currentAdapter?.let{
                    listener.onAdDismissed()
                }
            }

            override fun onAdDisplayFailed() {
                currentAdapter?.let{
                    listener.onAdDisplayFailed()
                }
            }

            override fun onAdDisplayed() {
                currentAdapter?.let{
                    listener.onAdDisplayed()
                }
            }

            // Turns showAd's timestamp into a render duration, fires the impression trackers, and
            // passes the ad data to the listener's onAdLoaded overload that takes data.
            override fun onAdImpression() {
                currentAdapter?.let{
                    adapterStates[adapter]?.renderLatency = DurationUtil.difference(adapterStates[adapter]?.renderLatency, SystemClock.elapsedRealtime())
                    EventTracker.firedTrackers(adapterStates[adapter], TrackerType.TRACKER_IMPRESSION)
                    listener.onAdLoaded(adapterStates[adapter]?.bellalinAdData)
                }
            }

            // dropReason is the simple class name of the error, and dropDescriptor is its message.
            override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                logMessage("load failure")
                adapterStates[adapter]?.adapterState = LoadState.FAILED
                adapterStates[adapter]?.networkLatency = DurationUtil.difference(adapterStates[adapter]?.networkLatency, SystemClock.elapsedRealtime())
                adapterStates[adapter]?.dropReason = errorCode::class.java.simpleName
                adapterStates[adapter]?.dropDescriptor = errorCode.message
                adapterStates[adapter]?.errorCode = errorCode
                EventTracker.firedTrackers(adapterStates[adapter], TrackerType.TRACKER_NETWORK_NO_FILL)
                continuation.resume(false)
            }

            override fun onLoadSuccess() {
                logMessage("load success")
                adapterStates[adapter]?.adapterState = LoadState.LOADED
                adapterStates[adapter]?.networkLatency = DurationUtil.difference(adapterStates[adapter]?.networkLatency, SystemClock.elapsedRealtime())
                EventTracker.firedTrackers(adapterStates[adapter], TrackerType.TRACKER_NETWORK_FILL)
                continuation.resume(true)
            }
        }
        adapterListeners[adapter] = WeakReference(adapterListener)
        adapterStates[adapter]?.adapterState = LoadState.LOADING
        adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
        EventTracker.firedTrackers(adapterStates[adapter], TrackerType.TRACKER_NETWORK_LOAD)
        adapter.load(adapterAdConfiguration, adapterListener)
        logMessage("load started")
    }

    /**
     * Launched in scope, so the flow's callback returns at once. item is the flow's final choice
     * and may have failed to load.
     */
    private suspend fun auctionComplete(item : PbItem<BellalinBaseInterstitialAdapter>) {
        scope.launch {
            LogConfig.logger.log( message = "Bellalin Auction Completed", tag = tag, level = LogLevel.DEBUG )

            currentAdapter = item.adapter
            logMessage("Final callback to pub given")
            val adapterInfo = adapterStates[currentAdapter!!]
            if (adapterInfo?.adapterState == LoadState.LOADED) {
                adapterInfo?.apply {
                    // For example, a requestStartTime of 5,000 and a current time of 5,800 give an
                    // auctionLatency of 800 ms.
                    auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!
                    loadLatency = this@InterstitialAdManager.loadLatency!!
                    EventTracker.firedTrackers(this, TrackerType.TRACKER_AD_FILL)
                    sendBidLossTrackers()
                }
                // Runs after the winner is set and LOADED, so cancelLoading does not remove it,
                // while bidders still loading are timed out.
                cancelLoading()
                startAuction()
                (listener as InterstitialListener).onAdLoaded()
            } else {
                // failure of network: the failed item is not current
                currentAdapter = null
                cancelLoading()
                startAuction()
                if (this@InterstitialAdManager.ads == null) {
                    listener.onAdFailed(BellalinAdRequestStatus.AuctionNoFill)
                    notifyNoFill(BellalinAdRequestStatus.AuctionNoFill)
                } else {
                    //process to render s2s bidder
                    renderS2sBidder() // for showing S2S Bidders
                }
            }
        }
    }
}
