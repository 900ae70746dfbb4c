/*
 * Initializes ad network bidding adapters from mediation server config and builds per-network
 * version and bid token metadata. createConfigurations turns each adapter entry not yet marked
 * true in initMap into an AdapterSdkConfiguration. initAdapters runs initOnSdkInit for each entry
 * on a main-thread scope and suspends until those calls return. The outcome is written later, when
 * AdapterInitListener calls recordInitResult. initAdapter takes a synchronous path, and initMap,
 * keyed by mTPName, is the state every path shares.
 */
package ai.bellalin.prime

import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import android.content.Context
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

internal object BidAdapterManager {
    private const val VERSION_KEY = "ver"
    private const val BID_TOKEN_KEY = "bidtoken"
    private val TAG = BidAdapterManager::class.java.simpleName
    /**
     * Holds true after a successful init and false after a failed one, while a missing key means
     * no result yet. Only true entries are skipped by createConfigurations, so failed adapters are
     * tried again on the next call.
     */
    val initMap = HashMap<String, Boolean>()
    val compatibilityStatus = HashMap<String, Boolean>()
    private val supervisorJob = SupervisorJob()
    /**
     * SupervisorJob keeps one failing async task from cancelling its siblings, but awaitAll still
     * rethrows the first failure to the caller of initAdapters.
     */
    private val scope = CoroutineScope(supervisorJob + Dispatchers.Main)

    suspend fun initAdapters(context: Context, adapters: List<MediationServerConfig.Adapters>?) {
        val configs: List<AdapterSdkConfiguration> = createConfigurations(adapters, context)
        val tasks = configs.map { scope.async { initOnSdkInit(it) } }
        tasks.awaitAll()
    }

    private fun initOnAdLoad(adapterSdkConfiguration: AdapterSdkConfiguration) {
        // A null adapter means nothing is written to initMap, so the adapter stays eligible for
        // later attempts.
        val biddingAdapter: BellalinBaseSDKAdapter? = AdapterLoader.getSdkAdapter(adapterSdkConfiguration)
        if (biddingAdapter != null) {
            val initError: Error? = biddingAdapter.initOnAdLoad(adapterSdkConfiguration)
            recordInitResult(biddingAdapter, initError, adapterSdkConfiguration)
        }
    }

    private fun getEncodedBidToken(
        hbAdapter: BellalinBaseSDKAdapter,
        adapterConfig: AdapterSdkConfiguration,
    ): String? {
        // A null token gives null. Base64.DEFAULT wraps lines, so the text ends with a newline;
        // for example, the token abc becomes YWJj followed by a newline.
        return hbAdapter.getBidToken(adapterConfig)?.toByteArray()?.let { bidTokenBytes ->
            val encodedBidToken = Base64.encode(bidTokenBytes, Base64.DEFAULT)
            String(encodedBidToken)
        }
    }

    fun initAllAdapters(context: Context, adapters: List<MediationServerConfig.Adapters>?) {
        val configs: List<AdapterSdkConfiguration> = createConfigurations(adapters, context)
        // Only runs the compatibility check for each adapter not yet initialized; no init is
        // started and nothing is recorded here.
        configs.forEach { AdapterLoader.isCompatible(it) }
    }

    fun getBidderMeta(
        context: Context?,
        bidderInfo: List<MediationServerConfig.Adapters>?,
    ): JSONObject {
        LogConfig.logger.logWithThrowable(TAG, "Fetching HB Adapter Meta Info")
        val body = JSONObject()
        bidderInfo?.forEach {
            // context and adapterName are unwrapped with !!, so a null in either throws
            // NullPointerException and aborts the whole method.
            val sdkConfig: AdapterSdkConfiguration = AdapterSdkConfiguration(
                context!!,
                it.adapterMeta,
                it.adapterName!!
            )
            val adapter: BellalinBaseSDKAdapter? = AdapterLoader.getSdkAdapter(sdkConfig)
            if (adapter != null) {
                val bidderMeta = JSONObject()
                // JSONObject.put with a null value removes the key, so an adapter without a token
                // gets only ver. A repeated networkId overwrites the earlier entry, and a null
                // networkId throws.
                bidderMeta.put(VERSION_KEY, adapter.networkSDKVersion)
                    .put(BID_TOKEN_KEY, getEncodedBidToken(adapter, sdkConfig))
                body.put(it.networkId!!, bidderMeta)
            }
            if (body.length() == 0) {
                LogConfig.logger.logWithThrowable(TAG, "No HB Meta is available.")
            }
        }
        return body
    }

    private fun createConfigurations(
        adapters: List<MediationServerConfig.Adapters>?,
        context: Context,
    ): List<AdapterSdkConfiguration> {
        // A null list gives an empty list, and the cast throws if adapterName is null.
        return adapters
            ?.filter { !isInitialized(it.adapterName as String) }
            ?.map {
                AdapterSdkConfiguration(context, it.adapterMeta, it.adapterName!!)
            } ?: listOf()
    }


    private fun initOnSdkInit(adapterSdkConfiguration: AdapterSdkConfiguration) {
        val biddingAdapter: BellalinBaseSDKAdapter? = AdapterLoader.getSdkAdapter(adapterSdkConfiguration)
        // Nothing is recorded here; initMap changes only when the adapter calls onComplete on the
        // listener.
        biddingAdapter?.initOnSDKInit(
            adapterSdkConfiguration,
            AdapterInitListener(biddingAdapter, adapterSdkConfiguration)
        )
    }

    private fun recordInitResult(
        biddingAdapter: BellalinBaseSDKAdapter,
        initError: Error?,
        adapterSdkConfiguration: AdapterSdkConfiguration,
    ) {
        if (initError == null) {
            LogConfig.logger.log(
                LogLevel.DEBUG,
                TAG,
                "${adapterSdkConfiguration.mTPName} Adapter initialized successfully with version - ${biddingAdapter.networkSDKVersion}"
            )
            initMap[adapterSdkConfiguration.mTPName] = true
        } else {
            LogConfig.logger.log(
                LogLevel.DEBUG,
                TAG,
                "${adapterSdkConfiguration.mTPName} Adapter initialization failed - ${initError.message}"
            )
            initMap[adapterSdkConfiguration.mTPName] = false
        }
    }

    /**
     * Unlike initAdapters, this does not check initMap first, and when an adapter is found its
     * result is recorded before returning.
     */
    fun initAdapter(adapterSdkConfiguration: AdapterSdkConfiguration) =
        initOnAdLoad(adapterSdkConfiguration)

    private fun isInitialized(name: String): Boolean {
        return initMap.containsKey(name) && initMap[name]!!
    }

    class AdapterInitListener(
        private val biddingAdapter: BellalinBaseSDKAdapter,
        private val adapterSdkConfiguration: AdapterSdkConfiguration,
    ) : BellalinSdkInitializationListener {
        override fun onComplete(initError: Error?) {
            recordInitResult(biddingAdapter, initError, adapterSdkConfiguration)
        }

    }

}
