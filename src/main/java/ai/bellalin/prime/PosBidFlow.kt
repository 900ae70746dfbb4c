/*
 * Runs a priority-ordered ad load in which a SlidingWindowProcessor hands items to process, and
 * each item loads its adapter under its own timeout. Outcomes are recorded in the item's
 * InternalAdapterInfo map entry, and winnerEligibleMarker tracks the earliest item whose outcome
 * still decides the auction. A load wins only if it lands on the marker; a failure at the marker
 * walks it forward past failed items until it reaches a loaded item, an unfinished one or the end.
 * When the auction settles, the startAuction callback receives the marker item and process returns
 * false. reset stops the window and empties the list, which in-flight process calls treat as
 * cancellation.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.core.BridgeMessages
import ai.bellalin.core.LogConfig
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * PosBid Flow- Processes the items through a sliding window.
 * The winner is the first item in list order that loads while every item before it has failed.
 */

internal class PosBidFlow<T : BellalinBaseAdAdapter<*>>(
    private val mListOfPBItems: ArrayList<PbItem<T>>,
    private val mWindowBatchSize: Int
) :
    SlidingWindowProcessor.SlideCondition<PosBidFlow.PbItem<T>> {

    private lateinit var mSlidingWindow: SlidingWindowProcessor<PbItem<T>>
    /**
     * Set only when the item sitting at the marker loads; a win reached by walking the marker onto
     * an already loaded item is reported through the callback alone, and reset sets this back to
     * null.
     */
    private var winner: PbItem<T>? = null
    /**
     * Reading index 0 throws at construction if the list is empty. Because PbItem equality is by
     * adapter, indexOf finds the first item that shares the marker's adapter.
     */
    private var winnerEligibleMarker: PbItem<T>? = mListOfPBItems[0]
    /**
     * Null before startAuction and after reset, so notifyAuctionCallback invokes nothing then.
     */
    private var auctionCallback: (suspend (PbItem<T>) -> Unit)? = null

    companion object {
        private val TAG = PosBidFlow::class.java.simpleName
    }

    class PbItem<T : BellalinBaseAdAdapter<*>>(
        val adapterConfig: AdapterAdConfiguration,
        val adapter: T,
        val pbTimeOut: Long,
        val loadAdapter: suspend (AdapterAdConfiguration, T) -> Boolean,
        val mAdapterMap: Map<BellalinBaseAdAdapter<*>, InternalAdapterInfo>
    ) {
        /**
         * Items are equal when their adapters are equal, whatever their config or timeout; every
         * indexOf comparison against the marker depends on this.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val pbItem = other as PbItem<*>
            return adapter == pbItem.adapter
        }

        override fun hashCode(): Int {
            return adapter.hashCode()
        }
    }

    suspend fun startAuction(
        auctionCallback: suspend (PbItem<T>) -> Unit
    ) {
        // This flow is passed in as the slide condition, so its process is what the window runs
        // for each item.
        val slidingWindow = SlidingWindowProcessor(this, mListOfPBItems)
        mSlidingWindow = slidingWindow
        this.auctionCallback = auctionCallback
        slidingWindow.slideWindow(mWindowBatchSize)
    }

    override suspend fun process(item: PbItem<T>): Boolean {
        // The whole body runs on the main dispatcher, so updates to the marker and to the map
        // entries from different items are made on one thread.
        return withContext(Dispatchers.Main.immediate) {
            // suspend on the main thread!
            log("ProcessItem =====")
            var state: LoadState?
            if (item.mAdapterMap[item.adapter]?.adapterState != null) {
                LogConfig.logger.logWithThrowable(TAG,"Adapter is in an inconsistent state, therefore skipping it.")
                true
            } else {
                // null when the load times out
                state = withTimeoutOrNull(item.pbTimeOut) {
                    LogConfig.logger.logWithThrowable(TAG,"Loading the adapter - ${item.adapter}")
                    item.loadAdapter(item.adapterConfig, item.adapter)
                    item.mAdapterMap[item.adapter]?.adapterState
                }
                // reset can empty the list while this load is suspended, so an empty list means
                // the auction was abandoned and nothing is recorded.
                if (mListOfPBItems.isEmpty()) {
                    log("Processing cancelled elsewhere probably due to auctionTimeOut.")
                    return@withContext true
                }
                if (state == null) {
                    item.mAdapterMap[item.adapter]?.adapterState = LoadState.FAILED
                    // networkLatency holds a start timestamp here, since it is subtracted from
                    // elapsedRealtime: a start of 1000 and a now of 1750 store 750. The !! throws
                    // if it is null.
                    item.mAdapterMap[item.adapter]?.networkLatency =
                        SystemClock.elapsedRealtime() - item.mAdapterMap[item.adapter]?.networkLatency!!
                    item.mAdapterMap[item.adapter]?.errorCode =
                        BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut
                    item.mAdapterMap[item.adapter]?.dropReason =
                        BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut::class.java.simpleName
                    item.mAdapterMap[item.adapter]?.dropDescriptor =
                        BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut.message
                    // A timeout is reported to trackers as a network no-fill.
                    EventTracker.firedTrackers(
                        item.mAdapterMap[item.adapter],
                        BellalinAdResponse.TrackerType.TRACKER_NETWORK_NO_FILL
                    )
                }
                // Re-read so that a timeout is seen as FAILED; the !! throws if the map has no
                // entry for this adapter.
                state = item.mAdapterMap[item.adapter]?.adapterState
                computeResult(state!!, item)
            }
        }
    }

    /**
     * Walks the marker from the item after it. Failed items are passed, a loaded item ends the
     * walk with true, and a loading or unstarted item ends it with false; in every case the marker
     * is left on the last item visited. Example: the marker is on A, A fails, B has failed, C has
     * loaded: the marker moves to C and true is returned.
     */
    private fun moveWinnerEligibleMarker(): Boolean {
        log("move winnerEligibleMarker")
        var index = mListOfPBItems.indexOf(winnerEligibleMarker)
        log("WEM Index - $index")

        for (i in index + 1 until mListOfPBItems.size) {
            log("Index Incremented $i")
            val currentItem = mListOfPBItems[i]
            winnerEligibleMarker = currentItem
            when (currentItem.mAdapterMap[currentItem.adapter]?.adapterState) {
                LoadState.LOADED -> {
                    log("Return as the Auction is Won- ${currentItem.adapter}")
                    return true
                }
                LoadState.FAILED -> {
                    log("Slide through as this item has failed - ${currentItem.adapter}")
                    continue
                }
                LoadState.LOADING -> {
                    log("Return as this item is in loading state - ${currentItem.adapter}")
                    return false
                }
                null -> {
                    log("Return as this item is not loaded- ${currentItem.adapter}")
                    return false
                }
            }
        }
        // Reached when every item after the old marker failed, or when the marker was already
        // last; it then rests on the last item.
        return true
    }

    /**
     * A return of true tells the window to keep going; false means the auction is settled.
     */
    private suspend fun computeResult(
        result: LoadState,
        item: PbItem<T>
    ):Boolean {
        when(result) {
            LoadState.LOADED -> {
                log("computing result for Success- ${item.adapter}")
                // Example: with A, B and C, and the marker on A, B loading first returns true and
                // waits; if A then fails, the marker walk reaches B and B wins.
                if (mListOfPBItems.indexOf(winnerEligibleMarker) == mListOfPBItems.indexOf(item)) {
                    log("computing result for Success index - ${mListOfPBItems.indexOf(item)}")

                    log("Compute Result for Success- Auction Won - ${item.adapter}")
                    winner = item
                    notifyAuctionCallback()
                    return false //Return false only if we know for sure that auction is complete and we cannot progress further
                } else {
                    LogConfig.logger.logWithThrowable(TAG,"Compute result(Success)- Auction Not Won - ${item.adapter}")
                    return true
                }
            }
            LoadState.FAILED -> {
                log("computing result for failure- ${item.adapter}")
                // A failure away from the marker decides nothing yet; it is passed over when the
                // marker later walks by it.
                if (mListOfPBItems.indexOf(winnerEligibleMarker) == mListOfPBItems.indexOf(item)) {
                    val isAuctionComplete = moveWinnerEligibleMarker()
                    if (isAuctionComplete) {
                        log("computing result(failure)- Auction Complete - ${winnerEligibleMarker?.adapter}")
                        notifyAuctionCallback()
                        return false
                    } else {
                        log("computing result(failure)- Auction Not Won -  ${item.adapter}")
                        log("winnerEligibleMarker is At - ${mListOfPBItems.indexOf(winnerEligibleMarker)}")
                        return true
                    }
                } else {
                    log("computing result(failure)- Auction Not Won -  ${item.adapter}")
                    log("winnerEligibleMarker is At - ${mListOfPBItems.indexOf(winnerEligibleMarker)}")
                    return true
                }
            }
            // A state still LOADING after the load call decides nothing, so the window continues.
            LoadState.LOADING -> {
                return true
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Maps the adapter's load result to a broadcast status: true to LOAD_SUCCESS, false to
     * LOAD_FAILURE and null to LOAD_TIMED_OUT.
     */
    private fun handleLoadStatus(
        loadStatus: Boolean?,
        item: PbItem<T>
    ) {
        if (loadStatus == true) {
            //load success returned
            broadcastStatus(
                BridgeMessages.MessageType.ADAPTER_LOAD,
                item.adapterConfig.mLineItemConfig,
                BridgeMessages.LoadStatus.LOAD_SUCCESS
            )
            log("load success returned - ${item.adapter}")
        } else if (loadStatus == false) {
            //load failure returned
            broadcastStatus(
                BridgeMessages.MessageType.ADAPTER_LOAD,
                item.adapterConfig.mLineItemConfig,
                BridgeMessages.LoadStatus.LOAD_FAILURE
            )
            log("load failure returned")
        } else if (loadStatus == null) {
            //load timed out
            broadcastStatus(
                BridgeMessages.MessageType.ADAPTER_LOAD,
                item.adapterConfig.mLineItemConfig,
                BridgeMessages.LoadStatus.LOAD_TIMED_OUT
            )
            log("load timed out")
        }
    }

    /**
     * Must follow startAuction, since mSlidingWindow is set there. Clearing the list is the signal that
     * in-flight process calls check after their load returns.
     */
    fun reset() {
        mSlidingWindow.stop()
        winner = null
        winnerEligibleMarker = null
        auctionCallback = null
        mListOfPBItems.clear()
    }

    /**
     * Returns the backing list itself, so it reads as empty after reset.
     */
    val listOfPBItems: List<PbItem<T>>
        get() = mListOfPBItems

    /**
     * The action is the message type's string. Each recognised value goes under its own extra key,
     * a JSONObject is stored under adapter_load, and any other value adds nothing.
     */
    private fun broadcastStatus(action: BridgeMessages.MessageType, vararg values: Any?) {
        val intent = Intent(action.toString())
        for (any in values) {
            if (any == BridgeMessages.LoadStatus.AUCTION_COMPLETE) {
                intent.putExtra("auction_complete", any.toString())
            } else if (any == BridgeMessages.LoadStatus.SHARED_AND_LOADING || any == BridgeMessages.LoadStatus.CACHED) {
                intent.putExtra("shared_status", any.toString())
            } else if (any is JSONObject) {
                intent.putExtra("adapter_load", any.toString())
            } else if (any == BridgeMessages.LoadStatus.LOAD_SUCCESS ||
                any == BridgeMessages.LoadStatus.LOAD_FAILURE ||
                any == BridgeMessages.LoadStatus.LOAD_TIMED_OUT) {
                intent.putExtra("adapter_status", any.toString())
            }
            // Runs once per value, so a single broadcast can log its growing extras several times.
            log("Intent extras are - ${intent.extras}")
        }
        BridgeMessages.send(intent)
    }

    fun log(msg: String) {
        LogConfig.logger.logWithThrowable("PosBidFlow",msg)
    }

    /**
     * Passes the marker item, not winner. When all items have failed, the marker is the last item
     * and its state is FAILED.
     */
    private suspend fun notifyAuctionCallback() {
        // No callback after reset, since the marker is then null.
        winnerEligibleMarker?.let { marker ->
            auctionCallback?.invoke(marker)
        }
    }
}
