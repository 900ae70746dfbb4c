/*
 * Drives one ad load from the publisher's call to the auction. load checks the state machine,
 * starts the fetch timer and launches loadAd on ioScope; loadAd builds the AdRequest and fetchAd
 * calls MediationAdProvider. A valid response with ads reaches onFetchSuccess, and every fetch
 * failure goes through reportFetchFailure. The auction answers through notifyLoadSuccess or
 * notifyLoadFailed. Each step fires its callback only when the state machine accepts its event,
 * which is how late or duplicate results are dropped. init must run before anything else.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.AdRequestException
import ai.bellalin.core.ExtrasParser
import ai.bellalin.core.FiniteStateMachine
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.core.ServiceType
import android.content.Context
import android.os.SystemClock
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The per-ad-object controller behind each public ad class: publisher settings, the state machine,
 * the fetch with its timeout, and the per-response AdManager in [ad] that runs the auction.
 */
internal abstract class AdController<T : Any> {

    /**
     * Holds the ad unit, the extras and the size of the current load; buildAdRequest reads the
     * unit and extras from it.
     */
    lateinit var mPubSettings: PubSettings
    /**
     * The context is held weakly so this manager does not keep it alive, and get() may return null
     * when the request is built.
     */
    lateinit var mContextRef: WeakReference<Context>
    lateinit var mPubListener: AdListener<T>
    /**
     * Both configs are resolved once in init; the server config is replaced only when a fetch
     * response asks for a refresh.
     */
    lateinit var mMediationClientConfig: MediationClientConfig
    lateinit var mMediationServerConfig: MediationServerConfig
    /**
     * The running fetch coroutine, kept so that the next accepted load can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Set by subclasses; when it is null, runAuction skips the auction and getAdData gives null.
     */
    var ad: AdManager? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest of the scope. Only ioScope
     * is cancelled in destroy.
     */
    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Used here only to post the InvalidLoadRequest callback on the main thread.
     */
    val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    // holds the load start time until the fetch completes, then the fetch duration
    private var requestStartTime: Long = 0
    /**
     * Holds the SERVER_REQUEST timer between load and the fetch result, and is torn down in
     * destroy.
     */
    var requestTimeouts = TimeoutManager()
    /**
     * Starts in STATE_CREATED; every transition call below returns whether the event was accepted.
     */
    val stateMachine: FiniteStateMachine<AdState, AdEvent> =
        FiniteStateMachine.create(AdState.STATE_CREATED)
    /**
     * Set on each accepted fetch result; otherwise it keeps its last value.
     */
    var rewardedVideo: Boolean = false

    /**
     * This calls an open method from the constructor, so an override runs before the subclass's
     * own properties are initialised and must not read them.
     */
    init {
        initStateMachine(stateMachine)
    }
    protected abstract fun getAdFormat(): AdType

    /**
     * The transitions give CREATED → LOADING → AVAILABLE → LOADED → RENDERED, with a failure from
     * LOADING or AVAILABLE and a reload from FAILED. STATE_EXPANDED is not reached by any
     * transition added here.
     */
    open fun initStateMachine(finiteStateMachine: FiniteStateMachine<AdState, AdEvent>) {
        // Any pair of state and event not added here is refused, and the guarded steps of this
        // class rely on that refusal.
        finiteStateMachine.apply {
            addTransition(
                currentState = AdState.STATE_CREATED,
                onEvent = AdEvent.EVENT_LOAD_CALLED,
                nextState = AdState.STATE_LOADING
            )

            addTransition(
                currentState = AdState.STATE_LOADING,
                onEvent = AdEvent.EVENT_AD_AVAILABLE,
                nextState = AdState.STATE_AVAILABLE
            )

            addTransition(
                currentState = AdState.STATE_LOADING,
                onEvent = AdEvent.EVENT_LOAD_FAILED,
                nextState = AdState.STATE_FAILED
            )

            addTransition(
                currentState = AdState.STATE_AVAILABLE,
                onEvent = AdEvent.EVENT_LOAD_FAILED,
                nextState = AdState.STATE_FAILED
            )

            addTransition(
                currentState = AdState.STATE_AVAILABLE,
                onEvent = AdEvent.EVENT_LOAD_SUCCESS,
                nextState = AdState.STATE_LOADED
            )

            addTransition(
                currentState = AdState.STATE_LOADED,
                onEvent = AdEvent.EVENT_AD_SHOW_CALLED,
                nextState = AdState.STATE_RENDERED
            )

            addTransition(
                currentState = AdState.STATE_FAILED,
                onEvent = AdEvent.EVENT_LOAD_CALLED,
                nextState = AdState.STATE_LOADING
            )
        }
    }


    /**
     * This must run before load, because load and buildAdRequest read these lateinit properties.
     */
    open fun init(adUnit: String, context: Context, pubListener: AdListener<T>) {
        // Each call builds new settings, so a second init discards the extras and size set
        // earlier.
        mPubSettings = PubSettings(adUnit)
        mContextRef = WeakReference(context)
        mPubListener = pubListener
        mMediationClientConfig = PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT) as MediationClientConfig
        mMediationServerConfig = PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig
    }

    /**
     * Runs only from AVAILABLE, so a success reported twice or after a failure is ignored.
     */
    open fun notifyLoadSuccess() {
        // Check the state and call the callbacks after validation
        if (stateMachine.transition(AdEvent.EVENT_LOAD_SUCCESS)) {
            LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Ad Load Successful")
            onAdReady()
        }
    }

    /**
     * The default event is accepted only from STATE_CREATED or STATE_FAILED (subclasses add more).
     * A refused load leaves the state, the timer and the load in progress untouched: a refused
     * publisher load is answered with InvalidLoadRequest, a refused refresh is only logged.
     */
    open fun load(size: AdSize? = null, event: AdEvent = AdEvent.EVENT_LOAD_CALLED) {
        // transition both checks and applies the event, so an accepted load is already in LOADING
        // when the timer starts.
        if (!stateMachine.transition(event)) {
            rejectLoad(event)
            return
        }
        mPubSettings.adSize = size
        requestStartTime = SystemClock.elapsedRealtime()
        // On expiry the FetchTimeout report takes effect only while the state machine still
        // accepts EVENT_LOAD_FAILED.
        requestTimeouts.startTimer(TimeoutScenario.SERVER_REQUEST, mMediationClientConfig.fetchTimeout.toLong()) {
            reportFetchFailure(requestStatus = BellalinAdRequestStatus.FetchTimeout)
        }
        // A fetch left over from an earlier load that timed out must not answer this one.
        loadJob?.cancel()
        // The fetch runs on the IO dispatcher, and load itself returns at once.
        loadJob = ioScope.launch {
            loadAd(adSize = size)
        }
    }

    private fun rejectLoad(event: AdEvent) {
        if (event != AdEvent.EVENT_LOAD_CALLED) {
            LogConfig.logger.logWithThrowable(TAG, "$event refused in ${stateMachine.currentState}")
            return
        }
        LogConfig.logger.log(level = LogLevel.ERROR, tag = "[Bellalin]", message = "An ad load is currently in progress Please wait for the request to complete.")
        // onFetchFailed is called directly here on the main thread, without going through the
        // state machine.
        uiScope.launch {
            onFetchFailed(BellalinAdRequestStatus.InvalidLoadRequest)
        }
    }

    protected open suspend fun onFetchSuccess(adRequest: AdRequest, adResponse: BellalinAdResponse) {
        LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Ad Fetch Successful")
        // Turns the stored start time into the fetch duration before the auction reads it. For
        // example, a start of 10_000 ms and a finish at 10_450 ms give 450 ms.
        requestStartTime = SystemClock.elapsedRealtime() - requestStartTime

        // The timer stop and the state change run on the main thread, as do the timeout's failure
        // report and reportFetchFailure, so a timeout and a fetch result are handled one after the
        // other. Whichever leaves STATE_LOADING first wins, and the other's transition returns
        // false.
        withContext(Dispatchers.Main.immediate) {
            requestTimeouts.stopTimer(TimeoutScenario.SERVER_REQUEST)
            // check if the current state is STATE_LOADING, then change the state to STATE_AVAILABLE.
            // The response's manager is made only for a fetch that is still wanted.
            if (stateMachine.transition(AdEvent.EVENT_AD_AVAILABLE)) {
                // A missing flag counts as false.
                rewardedVideo = adResponse.rewardedVideo == true
                onFetchCompleted()
                runAuction(adRequest, adResponse)
            }
        }
    }
    private suspend fun runAuction(adRequest: AdRequest, adResponse: BellalinAdResponse) {
        LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Auction Started")
        // Passes requestStartTime, which by now holds the fetch duration, as the third argument.
        ad?.handleAdResponse(adRequest, adResponse, requestStartTime)
    }
    protected abstract fun onFetchCompleted()
    protected abstract fun onAdReady()

    /**
     * Accepted only from LOADING or AVAILABLE. Unlike reportFetchFailure, it neither stops the
     * timer nor computes a duration, and it reports through onLoadFailed rather than
     * onFetchFailed.
     */
    protected open fun notifyLoadFailed(errorCode: BellalinAdRequestStatus) {
        // Check the state and call the callbacks after validation
        if (stateMachine.transition(AdEvent.EVENT_LOAD_FAILED)) {
            LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Ad Load Failed")
            onLoadFailed(requestStatus = errorCode)
        }
    }

    protected abstract fun onLoadFailed(requestStatus: BellalinAdRequestStatus)

    /**
     * Runs inside loadJob on ioScope, so cancelling the job or the scope stops it.
     */
    open suspend fun loadAd(adSize: AdSize?) {
        val adRequest = buildAdRequest(adSize!!)
        fetchAd(adRequest)
    }

    private suspend fun fetchAd(adRequest: AdRequest) {
        LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Ad Fetch Started")
        val adProvider = MediationAdProvider()
        try {
            // Checked inside the try, after the state has moved to LOADING, so this path still
            // ends through reportFetchFailure and the FAILED state.
            if (SdkInitializer.isDisabled) {
                reportFetchFailure(requestStatus = BellalinAdRequestStatus.MonetizationDisabled)
                return
            }
            val timeout = mMediationClientConfig.fetchTimeout
            val response = adProvider.fetchAd(adRequest, timeout)
            // A response of another type or one that fails validation counts as InternalError, and
            // a valid response with no ads counts as NoFill.
            if (response !is BellalinAdResponse || !response.isValid()) {
                LogConfig.logger.logWithThrowable(TAG, "Parsing error or Response is invalid")
                reportFetchFailure(BellalinAdRequestStatus.InternalError)
            } else if (response.ads.isEmpty()) {
                reportFetchFailure(requestStatus = BellalinAdRequestStatus.NoFill)
            } else {
                // When the response asks for it, the mediation server config is fetched again with
                // force, before success is reported, and this auction uses the fresh one.
                if (response.refreshConfig!!) {
                    PrimeModule.checkRequiredConfigOtherwiseRequest(
                        requiredConfigs = arrayOf(ServiceType.TYPE_MEDIATION_SERVER), preEmptive = true
                    )
                    // The refreshed config replaces the field, so later loads of this controller
                    // also use it.
                    mMediationServerConfig =
                        PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig
                }
                onFetchSuccess(adRequest = adRequest, adResponse = response)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch below, so a cancelled fetch
            // reports no failure and ends as cancelled.
            throw e
        } catch (e: AdRequestException) {
            // The exception's own status is reported instead of a generic one.
            LogConfig.logger.logWithThrowable(TAG, "Failed to fetch an ad", e)
            reportFetchFailure(e.status)
        } catch (e: Exception) {
            // Any other exception, including one raised while reading the response, becomes
            // InternalError.
            LogConfig.logger.logWithThrowable(TAG, "Exception has occurred while fetching an ad", e)
            reportFetchFailure(BellalinAdRequestStatus.InternalError)
        }
    }
    protected abstract fun onFetchFailed(requestStatus: BellalinAdRequestStatus)
    /**
     * Called from fetchAd and from the timer set in load; the state and callback work runs on the
     * main thread whichever thread calls it.
     */
    suspend fun reportFetchFailure(requestStatus: BellalinAdRequestStatus) {
        LogConfig.logger.log(LogLevel.DEBUG, TAG, "Bellalin Ad Fetch Failed")
        // Like onFetchSuccess, turns the start time into a duration: a load started at 20_000 ms
        // that fails at 23_000 ms gives 3_000 ms.
        requestStartTime = SystemClock.elapsedRealtime() - requestStartTime

        // Only a transition the state machine accepts reaches onFetchFailed, so a failure reported
        // after the load has already left a state that accepts EVENT_LOAD_FAILED is dropped.
        withContext(Dispatchers.Main.immediate) {
            requestTimeouts.stopTimer(TimeoutScenario.SERVER_REQUEST)
            // move to STATE_FAILED when the current state allows it
            if (stateMachine.transition(AdEvent.EVENT_LOAD_FAILED)) {
                onFetchFailed(requestStatus)
            }
        }

    }

    /**
     * Returns null, never an empty list, when the ad unit has no header-bidding networks or none
     * of its networks match an adapter.
     */
    private val hbAdapters: List<MediationServerConfig.Adapters>?
        get() {
            val networks = mMediationServerConfig.adUnitMap?.get(mPubSettings.adUnit)?.hbNetworks
            if (networks.isNullOrEmpty()) {
                return null
            }
            // Keeps the adapters whose networkId is listed for the ad unit: hbNetworks [2, 5] and
            // adapters with ids 2 and 3 keep only the first adapter.
            val adapters = mMediationServerConfig.hbAdapterMap?.filterValues { networks.contains(it.networkId) }?.values?.toList()
            if (adapters.isNullOrEmpty()) {
                return null
            }
            return adapters
        }

    /**
     * The context may already be gone, so getBidderMeta can receive null, and lastUpdatedTs is
     * null when PrimeModule has no storage.
     */
    private suspend fun buildAdRequest(adSize: AdSize): AdRequest {
        val adUnitId = mPubSettings.adUnit
        val extras = ExtrasParser.parse(mPubSettings.extras)
        val productInfo = PrimeProductInfo.getProductInfo()
        val signalsConfig =
            PrimeModule.resolveConfig(ServiceType.TYPE_SIGNALS) as SignalsConfig
        val rootConfig = PrimeModule.resolveConfig(ServiceType.TYPE_ROOT) as RootConfig
        val lastUpdatedTs = PrimeModule.storage?.getLastUpdatedTs(ServiceType.TYPE_MEDIATION_SERVER)
        val bidMeta = BidAdapterManager.getBidderMeta(mContextRef.get(), hbAdapters)
        return AdRequest(adUnitId, adSize, extras, productInfo, signalsConfig, rootConfig, lastUpdatedTs, bidMeta)
    }

    /**
     * Ad data is exposed only once the load has succeeded, that is in LOADED, RENDERED or
     * EXPANDED.
     */
    open fun getAdData(): BellalinAdData? {
        // A when over every AdState with no else branch, so a new state fails to compile until it
        // gets a branch here.
        return when (stateMachine.currentState) {
            AdState.STATE_CREATED -> null
            AdState.STATE_LOADING -> null
            AdState.STATE_AVAILABLE -> null
            AdState.STATE_FAILED -> null
            AdState.STATE_LOADED -> ad?.getAdData()
            AdState.STATE_RENDERED -> ad?.getAdData()
            AdState.STATE_EXPANDED -> ad?.getAdData()
        }
    }

    open fun destroy() {
        // Tears down the timers, the manager and any fetch in flight; the state machine keeps its
        // current state.
        requestTimeouts.destroy()
        ad?.destroy()
        ioScope.cancel()
    }
    companion object {
        private val TAG: String = AdController::class.java.simpleName
    }
}
