package ai.bellalin.prime

import ai.bellalin.core.LogConfig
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
    private var adapterListeners: MutableMap<BellalinBaseSplashAdapter, WeakReference<BellalinSplashAdapterListener>> =
        mutableMapOf()

    /**
     * Returns -1 for every adapter; the timeout used by passive bidding is taken from pbAdapterMap
     * when the items are built.
     */
    override fun getAdapterTimeout(adapter: BellalinBaseAdAdapter<*>): Long {
        return -1
    }

    /**
     * Whatever was selected before, currentAdapter ends up null.
     */
    override fun requestAds() {
        currentAdapter?.also {
            setCurrentAdapter(it)
        }
        currentAdapter = null
    }

    /**
     * Null until an auction has selected an adapter.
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
        cancelPassiveBidders(passiveBidders)
    }

    private suspend fun loadAdViaAdapter(
        adapterAdConfiguration: AdapterAdConfiguration,
        adapter: BellalinBaseSplashAdapter,
    ): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val adapterListener = object : BellalinSplashAdapterListener {
                override fun onAdClicked() {
                    // Lifecycle events are forwarded only while an adapter is selected; before the
                    // auction picks one, or after requestAds() clears it, they are dropped.
                    currentAdapter?.also {
                        reportClick(adapter)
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

                override fun onAdImpression() {
                    currentAdapter?.also {
                        reportImpression(adapter)
                    }
                }

                override fun onAdUserLeftApplication() {
                    currentAdapter?.also {
                        listener.onAdClicked()
                    }
                }

                override fun onLoadFailed(errorCode: BellalinAdRequestStatus.AdapterAdRequestStatus) {
                    logMessage("load failure")
                    onAdapterLoadFailed(adapter, errorCode)
                    // The adapter must report exactly one of failure or success: resuming the same
                    // continuation a second time throws IllegalStateException.
                    continuation.resume(false)
                }

                override fun onLoadSuccess() {
                    logMessage("load success")
                    // renderLatency temporarily holds the load-success timestamp; onAdImpression
                    // turns it into a latency.
                    onAdapterLoadSucceeded(adapter)
                    continuation.resume(true)
                }
            }
            // Stored weakly, so this map never keeps a listener alive by itself; cancelLoading()
            // empties it.
            this@SplashAdManager.adapterListeners[adapter] = WeakReference(adapterListener)
            // State and start time are set before load() so that a callback fired synchronously
            // inside load() finds LOADING and a start timestamp to measure against.
            onAdapterLoadStarted(adapter)
            adapter.load(adapterAdConfiguration, adapterListener)
            logMessage("load started")
        }
    }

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
        // An empty list means no ad lacked a creative or no splash adapter could be created; the
        // request fails at once with AdapterNotFound.
        val pbAdaptersList = buildPassiveBidderList(adResponse)

        if (pbAdaptersList.isEmpty()) {
            startAuction()
            listener.onAdFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            notifyNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterNotFound())
            LogConfig.logger.log(2, "[Bellalin]", "Bellalin Auction Completed")
            return
        }

        loadPassiveBidders(
            pbAdaptersList,
        )
    }

    private suspend fun loadPassiveBidders(
        pbAdaptersList: ArrayList<PosBidFlow.PbItem<BellalinBaseSplashAdapter>>,
    ) {
        // Both splash and windowBatchSize must be configured; a null here throws at the !! below.
        val windowBatchSize = clientConfig.splash?.windowBatchSize
        passiveBidders = PosBidFlow(
            pbAdaptersList,
            windowBatchSize!!
        )
        LogConfig.logger.log(2, "[Bellalin]", "Loading Passive Bidders.")
        passiveBidders!!.startAuction(::auctionComplete)
    }

    private fun auctionComplete(bestAvailablePBItem: PosBidFlow.PbItem<BellalinBaseSplashAdapter>) {
        scope.launch {
            LogConfig.logger.log(2, "[Bellalin]", "Bellalin Auction Completed.")
            setCurrentAdapter(bestAvailablePBItem.adapter)

            logMessage("Final callback to pub given")
            val adapterState = adapterStates[bestAvailablePBItem.adapter]
            if (adapterState?.adapterState == LoadState.LOADED) {
                recordPassiveWin(adapterState)
                // Cancels the losing bidders before onReady, so the publisher is told only after
                // they are cleaned up.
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
        // Only ads without a creative go through passive bidding.
        val adsWithoutCreative = adResponse.ads.filter { it.creative == null }

        adsWithoutCreative.forEach {
            // A missing lineItemMeta, pbAdapterMap entry for the network, adapterName or adRequest
            // throws here.
            val adapterAdConfiguration = AdapterAdConfiguration(
                context = context,
                mLineItemConfig = it.lineItemMeta!!,
                networkConfig = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterMeta,
                tpName = serverConfig.pbAdapterMap?.get(it.networkId)!!.adapterName!!,
                adSize = adRequest!!.adSize
            )

            val adapter = AdapterLoader.getSplashAdapter(adapterAdConfiguration)
            // Networks with no loadable splash adapter are skipped and get no adapterStates entry.
            if (adapter != null) {
                // The entry must exist before loading, because every state write in
                // loadAdViaAdapter is skipped when it is absent.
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
