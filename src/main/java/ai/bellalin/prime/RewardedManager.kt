/*
 * Loads and shows one rewarded ad per request. After the base handler processes the server
 * response, ad entries that have a line item but no creative become passive-bidder items run
 * through PosBidFlow. When there are none, the server-selected (S2S) ad is rendered instead. Each
 * adapter load is wrapped in a suspending call whose listener writes state, latencies and trackers
 * into the shared adapterStates map and resumes with true or false. When the flow reports its
 * chosen item, auctionComplete either promotes a loaded adapter or falls back to the S2S path, and
 * cancelLoading times out pending bidders and removes those that did not load.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AuctionNoFill
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import android.content.Context
import android.os.SystemClock
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Relies on AdManager's adapterStates map, scope, ads, serverConfig, clientConfig and request
 * timing fields; the listener is cast to RewardedListener in several places, which the
 * constructor's parameter type guarantees.
 */
internal class RewardedManager(
    context: Context,
    mediationServerConfig: MediationServerConfig,
    listener: RewardedListener
) : AdManager(context, mediationServerConfig, listener) {
    /**
     * The adapter whose ad will be shown; it is null until a load wins and is cleared by
     * requestAds, and every display, click and reward callback is ignored while it is null.
     */
    var currentAdapter: BellalinBaseRewardedAdapter? = null
    /**
     * Keyed by adapter with the listener held weakly; it is cleared when loading is cancelled and
     * after an S2S render finishes.
     */
    var adapterListeners: MutableMap<BellalinBaseRewardedAdapter, WeakReference<BellalinRewardedAdapterListener>> = HashMap()
    private val tag = RewardedManager::class.java.simpleName

    /**
     * Created by loadPassiveBidders for the current response and reset at the end of
     * cancelLoading.
     */
    private var passiveBidders: PosBidFlow<BellalinBaseRewardedAdapter>? = null

    /**
     * Precondition: a load must have set currentAdapter. renderLatency temporarily holds a raw
     * elapsedRealtime stamp, which onAdImpression later turns into a duration.
     */
    fun showAd() {
        adapterStates[currentAdapter!!]?.renderLatency = SystemClock.elapsedRealtime()
        currentAdapter?.show()
    }

    /**
     * Removes the previously chosen adapter before a new request, so a stale ad cannot be shown.
     */
    override fun requestAds() {
        currentAdapter?.let {
            removeAdapter(it)
        }
        currentAdapter = null
    }

    override fun getAdData(): BellalinAdData? {
        return currentAdapter?.let {
            adapterStates[it]?.bellalinAdData
        }
    }

    override fun getAdType(): AdType {
        return AdType.REWARDED
    }

    /**
     * True only when an adapter has been chosen and that adapter reports itself ready.
     */
    override fun isRenderable(): Boolean {
        return if (currentAdapter == null) {
            false
        } else {
            currentAdapter?.isReady()!!
        }
    }

    var currentBidder: PosBidFlow.PbItem<BellalinBaseRewardedAdapter>? = null

    /**
     * Works in two passes. First, every bidder still LOADING is marked FAILED as an auction
     * timeout, its latency is closed and a no-fill tracker fires. Then every bidder not LOADED,
     * including the ones just failed, is removed, so only a loaded adapter stays registered.
     */
    override fun cancelLoading() {
        log("Cancelling Passive Bidder flow")
        adapterListeners.clear()
        passiveBidders?.listOfPBItems?.filter {
            adapterStates[it.adapter]?.adapterState == LoadState.LOADING
        }?.forEach {
            adapterStates[it.adapter]?.adapterState = LoadState.FAILED
            adapterStates[it.adapter]?.dropReason = BellalinAdRequestStatus.AuctionTimeOut.javaClass.simpleName
            adapterStates[it.adapter]?.dropDescriptor = bellalinAdResponse.auctionTimeoutSource
            // networkLatency still holds the start stamp set in loadAdViaAdapter, which is passed
            // with the current time to DurationUtil.difference.
            adapterStates[it.adapter]?.networkLatency = DurationUtil.difference(adapterStates[it.adapter]?.networkLatency, SystemClock.elapsedRealtime())
            adapterStates[it.adapter]?.errorCode = BellalinAdRequestStatus.AuctionTimeOut
            EventTracker.firedTrackers(adapterStates[it.adapter], BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL)
        }

        passiveBidders?.listOfPBItems?.filter { adapterStates[it.adapter]?.adapterState != LoadState.LOADED }
            ?.forEach {
                removeAdapter(it.adapter)
            }

        passiveBidders?.reset()
    }

    /**
     * With no passive bidders, a null ads value ends in an AdapterNotFound failure and otherwise
     * the S2S ad is rendered. With bidders, the passive flow runs and ends in auctionComplete.
     */
    override suspend fun handleAdResponse(
        adRequest: AdRequest,
        adResponse: BellalinAdResponse,
        loadLatency: Long
    ) {

        super.handleAdResponse(adRequest, adResponse, loadLatency)

        val adapters = buildBidders(adResponse)
        if (adapters.isEmpty()) {
            startAuction()
            if (ads == null) {
                listener.onAdFailed(AdapterAdRequestStatus.AdapterNotFound())
                notifyNoFill(AdapterAdRequestStatus.AdapterNotFound())

            } else {
                LogConfig.logger.log(
                    LogLevel.DEBUG,
                    tag,
                    "Bellalin Auction Completed"
                )
                renderS2SBidder()
            }
        } else {
            loadPassiveBidders(adapters)

        }
    }


    /**
     * Returns early when selectAdapterConfiguration yields nothing. On a successful load the
     * adapter becomes currentAdapter and the other flows are cancelled. On failure the adapter's
     * recorded error code, defaulting to AuctionNoFill, is reported. If no adapter could be built,
     * the listener receives AuctionNoFill while the cancellation carries AdapterNotFound with the
     * configured name.
     */
    private suspend fun renderS2SBidder() {
        log("Render S2S Bidder.")

        val adapterConfig = selectAdapterConfiguration() ?: return
        AdapterLoader.getRewardedAdapter(adapterConfig)?.let { adapter ->
            adapterStates[adapter] = InternalAdapterInfo(
                isHbAdapter = adapterConfig.mTPName != "Bellalin",
                isS2SAd = adapterConfig.mTPName == "Bellalin",
                loadLatency = this.loadLatency!!,
                adTrackers = ads?.adTrackers,
                auctionLatency = SystemClock.elapsedRealtime() - requestStartTime!!,
                bellalinAdData = ads?.bellalinAdData
            )
            // Called before the load, which suspends until the adapter reports success or failure;
            // the timeout length comes from getAdapterTimeout.
            handleRenderTimeout(adapter)
            val result = loadAdViaAdapter(adapterConfig, adapter)
            if (result) {
                currentAdapter = adapter
                cancelSSWBorHBFlow()
                EventTracker.firedTrackers(
                    adapterStates[adapter],
                    BellalinAdResponse.TrackerType.TRACKER_AD_FILL
                )
                (listener as RewardedListener).onAdLoaded()
            } else {
                val status = adapterStates[adapter]?.errorCode ?: AuctionNoFill
                listener.onAdFailed(status)
                cancelSSWBorHBFlow(adapter, status)
            }
        } ?: run {
            listener.onAdFailed(AuctionNoFill)
            cancelSSWBorHBFlow(status = AdapterAdRequestStatus.AdapterNotFound(adapterConfig.mTPName))
        }
        // Listeners are dropped once the render outcome has been reported either way.
        adapterListeners.clear()
    }

    /**
     * Entries that carry an inline creative or no line item are skipped. Network config, adapter
     * name and timeout come from pbAdapterMap by networkId, and a missing entry or timeout throws.
     * Adapters that AdapterLoader cannot build are dropped silently. Example: with three ads, one
     * holding a creative and one whose adapter cannot be built, the result has one item.
     */
    private fun buildBidders(adResponse: BellalinAdResponse): ArrayList<PosBidFlow.PbItem<BellalinBaseRewardedAdapter>> {
        val adapters = arrayListOf<PosBidFlow.PbItem<BellalinBaseRewardedAdapter>>()

        adResponse.ads.filter { ads ->
            ads.lineItemId != null && ads.creative == null
        }.forEach {
            val adConfig = AdapterAdConfiguration(
                context = context,
                mLineItemConfig = it.lineItemMeta!!,
                networkConfig = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterMeta,
                tpName = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterName!!,
                adSize = adRequest!!.adSize
            )
            AdapterLoader.getRewardedAdapter(adConfig)?.let { adapter ->
                adapterStates[adapter] = InternalAdapterInfo(
                    adTrackers = it.adTrackers,
                    bellalinAdData = it.bellalinAdData
                )
                val timeout = serverConfig.pbAdapterMap?.get(it.networkId)!!.timeout!!
                // Each item carries loadAdViaAdapter as its load function and shares adapterStates
                // with the flow, so the flow and the manager see the same states.
                adapters.add(
                    PosBidFlow.PbItem(
                        adConfig,
                        adapter,
                        timeout,
                        this::loadAdViaAdapter,
                        adapterStates
                    )
                )
            }
        }
        return adapters
    }

    private suspend fun loadPassiveBidders(pbAdaptersList: ArrayList<PosBidFlow.PbItem<BellalinBaseRewardedAdapter>>) {
        // The batch size is read from the interstitial section of the client config and must be
        // non-null.
        passiveBidders = PosBidFlow(pbAdaptersList, clientConfig.interstitial?.windowBatchSize!!)
        LogConfig.logger.log(
            LogLevel.DEBUG,
            tag,
            "Loading Passive Bidders."
        )
        passiveBidders!!.startAuction(this::auctionComplete)
    }

    /**
     * Turns callback-based adapter loading into a suspend call: onLoadSuccess resumes with true
     * and onLoadFailed with false. The same listener object later receives the display, click,
     * impression and reward callbacks.
     */
    private suspend fun loadAdViaAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseRewardedAdapter
    ) =
        suspendCancellableCoroutine<Boolean> { continuation ->

            val adapterListener = object : BellalinRewardedAdapterListener {
                // A click fires the click tracker and calls onAdTracked with an empty map, while
                // onAdUserLeftApplication is what calls the listener's onAdClicked.
                override fun onAdClicked() {
                    if (currentAdapter != null) {
                        EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_CLICK)
                        listener.onAdTracked(HashMap<String, Any>())
                    }
                }

                override fun onAdDismissed() {
                    if (currentAdapter != null) {
                        listener.onAdDismissed()
                    }
                }

                override fun onAdDisplayFailed() {
                    if (currentAdapter != null) {
                        listener.onAdDisplayFailed()
                    }
                }

                override fun onAdDisplayed() {
                    if (currentAdapter != null) {
                        listener.onAdDisplayed()
                    }
                }

                // Converts the stamp set in showAd into render latency, fires the impression
                // tracker, then hands this adapter's ad data to the listener's onAdLoaded
                // overload.
                override fun onAdImpression() {
                    if (currentAdapter != null) {
                        adapterStates[adapter]?.renderLatency =
                            DurationUtil.difference(
                                adapterStates[adapter]?.renderLatency,
                                SystemClock.elapsedRealtime()
                            )
                        EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_IMPRESSION)
                        listener.onAdLoaded(adapterStates[adapter]?.bellalinAdData)
                    }
                }

                override fun onAdUserLeftApplication() {
                    if (currentAdapter != null) {
                        listener.onAdClicked()
                    }
                }

                // The drop reason is the simple class name of the error and the descriptor is its
                // message, so both appear in the no-fill tracker fired below.
                override fun onLoadFailed(errorCode: AdapterAdRequestStatus) {
                    log("load failure")
                    adapterStates[adapter]?.adapterState = LoadState.FAILED
                    adapterStates[adapter]?.networkLatency =
                        DurationUtil.difference(
                            adapterStates[adapter]?.networkLatency,
                            SystemClock.elapsedRealtime()
                        )
                    adapterStates[adapter]?.dropReason =
                        errorCode::class.java.simpleName
                    adapterStates[adapter]?.dropDescriptor = errorCode.message
                    adapterStates[adapter]?.errorCode = errorCode
                    EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL)
                    continuation.resume(false)
                }

                override fun onLoadSuccess() {
                    log("load success")
                    adapterStates[adapter]?.adapterState = LoadState.LOADED
                    adapterStates[adapter]?.networkLatency =
                        DurationUtil.difference(
                            adapterStates[adapter]?.networkLatency,
                            SystemClock.elapsedRealtime()
                        )
                    EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_NETWORK_FILL)
                    continuation.resume(true)
                }

                override fun onRewardsUnlocked(rewards: Map<Any, Any>?) {
                    if (currentAdapter != null) {

                        // Rewards in the server response take precedence over the adapter's own
                        // map and are flattened by jsonToMap.
                        if(bellalinAdResponse.rewards == null) {
                            (listener as RewardedListener).onRewardsUnlocked(rewards)
                        } else {// received from protocol
                            (listener as RewardedListener).onRewardsUnlocked(jsonToMap(bellalinAdResponse.rewards))
                        }
                    }
                }
            }

            // Registration, LOADING state and the start stamp are set before adapter.load, because
            // a callback fired during load writes LOADED or FAILED and the latency, and writing
            // these afterwards would overwrite its result.
            adapterListeners[adapter] = WeakReference(adapterListener)
            adapterStates[adapter]?.adapterState = LoadState.LOADING
            adapterStates[adapter]?.networkLatency = SystemClock.elapsedRealtime()
            EventTracker.firedTrackers(adapterStates[adapter], BellalinAdResponse.TrackerType.TRACKER_NETWORK_LOAD)
            adapter.load(adapterAdConfiguration, adapterListener)
            log("load started")
        }

    /**
     * Runs in a coroutine launched on scope, so the flow's callback returns at once. The item
     * becomes currentAdapter before its state is checked. When it is not LOADED, cancelLoading
     * removes it, and the fallback is the S2S ad if ads exist, otherwise an AuctionNoFill failure.
     */
    private suspend fun auctionComplete(item: PosBidFlow.PbItem<BellalinBaseRewardedAdapter>) {
        scope.launch {
            LogConfig.logger.log(
                LogLevel.DEBUG,
                tag,
                "Bellalin Auction Completed"
            )
            currentAdapter = item.adapter
            log("Final callback to pub given")
            // check if we have received some bid, if yes, move forward for react to events and close other bids
            // if no bid, send chain to the adapter
            val adapterInfo = adapterStates[currentAdapter!!]
            if (adapterInfo?.adapterState == LoadState.LOADED) {
                val now = SystemClock.elapsedRealtime()
                // Example: requestStartTime 1000 and now 1450 give an auctionLatency of 450 ms.
                adapterInfo.auctionLatency =
                    now - requestStartTime!!
                adapterInfo.loadLatency = loadLatency

                EventTracker.firedTrackers(adapterInfo, BellalinAdResponse.TrackerType.TRACKER_AD_FILL)

                // Loss trackers are sent before cancelLoading removes the losing adapters.
                sendBidLossTrackers()
                cancelLoading()
                startAuction()

                (listener as RewardedListener).onAdLoaded()
            } else {
                cancelLoading()
                startAuction()
                if (ads == null) {
                    val failed = AuctionNoFill
                    listener.onAdFailed(failed)
                    notifyNoFill(status = failed)
                } else {
                    renderS2SBidder()
                }
            }
        }
    }

    fun log(msg: String) {
        LogConfig.logger.logWithThrowable("AWRewardedManager", msg)
    }

    /**
     * Copies only top-level keys, so nested JSONObject or JSONArray values stay as they are. A
     * null object gives an empty map, and an exception is logged and returns whatever was copied
     * so far.
     */
    private fun jsonToMap(obj: JSONObject?): HashMap<Any, Any> {
        val map = HashMap<Any, Any>()
        if (obj != null) {
            try {
                val iter = obj.keys()
                while (iter.hasNext()) {
                    val key = iter.next() as String
                    val value: Any = obj.get(key)
                    map[key] = value
                }
            } catch (e: Exception){
                LogConfig.logger.logWithThrowable(tag, "Error in converting rewards object to map")
            }
        }
        return map
    }


    /**
     * Header-bidding adapters use the response's timeout, or failing that the hbAdapterMap timeout
     * for the response's networkId. All other adapters use s2sRenderTimeOut. Example: with
     * ads.timeout null and a map timeout of 3000, the result is 3000.
     */
    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return if (adapterStates[adapter]?.isHbAdapter == true) {
            ads!!.timeout ?: serverConfig.hbAdapterMap?.get(ads!!.networkId)!!.timeout!!
        } else {
            clientConfig.interstitial!!.s2sRenderTimeOut
        }
    }

    /**
     * The no-argument onAdLoaded signals load completion, while the inherited overload taking ad
     * data is called at impression time.
     */
    interface RewardedListener : AdEventListener {
        fun onAdLoaded()
        fun onRewardsUnlocked(rewards: Map<Any, Any>?)
    }
}
