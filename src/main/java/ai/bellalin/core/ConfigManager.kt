/*
 * Keeps an in-memory set of typed configs, filled first from a local store and then from a POST to
 * the root config's URL, and resolves any type to its cached value or its default. loadFromStore
 * opens the store that request bodies, expiry checks and attempt stamps read, and until it runs
 * those steps see a null store. fetchConfigs launches one background job at a time, and
 * applyResponse writes that job's results into both the set and the store.
 * checkRequiredConfigOtherwiseRequest lets a caller suspend until the types it needs have been
 * fetched.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.Config
import ai.bellalin.common.configs.RootConfig

import android.content.Context
import android.os.SystemClock

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class ConfigManager {

    /**
     * SupervisorJob keeps the scope usable after one fetch job fails, so later fetches can still
     * launch.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var fetchJob: Job? = null
    /**
     * Holds the types the running fetch asked for, so checkRequiredConfigOtherwiseRequest can wait
     * on that job instead of requesting the same types again.
     */
    private val pendingTypes: MutableList<ServiceType> = Collections.synchronizedList(arrayListOf())
    private var store: ConfigStore? = null
    /**
     * A copy-on-write set lets readers iterate without locks, while every writer switches to
     * Main.immediate.
     */
    private var configs: CopyOnWriteArraySet<Config> = CopyOnWriteArraySet()
    abstract fun parseType(type: String): ServiceType

    abstract fun getDefaultConfig(configType: ServiceType): Config

    abstract fun getAppVersion(): String

    abstract fun getAppId(): String
    abstract fun openStore(context: Context, prefName: String): ConfigStore
    abstract fun parseConfig(configType: ServiceType, configJson: JSONObject): Config?
    fun resolveConfig(configType: ServiceType): Config {
        // Lookup is by equality with the default for the type, so a cached entry is returned only
        // when Config equality matches it to that default; otherwise the default itself comes
        // back.
        val defaultConfig: Config = getDefaultConfig(configType)
        return configs.firstOrNull { defaultConfig == it } ?: defaultConfig
    }
    fun expiryOf(configType: ServiceType): Long {
        return resolveConfig(configType).expiry
    }
    @JvmName("getConfigs")
    fun getConfigs(): CopyOnWriteArraySet<Config> {
        return configs
    }

    @JvmName("setConfigs")
    fun setConfigs(configs: CopyOnWriteArraySet<Config>) {
        this.configs = configs
    }

    fun notifyIfSdkOutdated() {
        val rootConfig = resolveConfig(ServiceType.TYPE_ROOT) as RootConfig
        // Without an sdk section nothing is logged.
        val sdk = rootConfig.sdk ?: return
        if (!isLatestVersion(sdk.latest)) {
            LogConfig.logger.log(LogConfig.LogLevel.DEBUG,
                "[Bellalin]", "Latest version (${sdk.latest}) of SDK is available")
        }
    }

    suspend fun awaitFetch() {
        fetchJob?.takeIf { it.isActive }?.join()
    }

    suspend fun cancelFetch() {
        // The job is cancelled first, so it cannot refill configs after the clear. All changes to
        // configs run on Main.immediate, so they are ordered with the adds in loadFromStore and
        // applyResponse.
        fetchJob?.takeIf { it.isActive }?.cancel()
        fetchJob = null
        pendingTypes.clear()
        withContext(Dispatchers.Main.immediate) {
            configs.clear()
        }
    }


    fun isLoaded(configType: ServiceType): Boolean {
        // This is true only when the set holds an entry equal to the default, since resolveConfig
        // otherwise returns the default itself, which is not in the set.
        return configs.contains(resolveConfig(configType))
    }

    fun buildHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = mutableMapOf()
        headers["user-agent"] = AppContextHolder.getUserAgent()
        headers["Content-Type"] = "application/json"
        return headers
    }

    fun fetchConfigs(configTypes: List<ServiceType>) {
        val config = resolveConfig(ServiceType.TYPE_ROOT) as RootConfig
        val body = buildRequestBody(configTypes)
        // The root config needs both a retry block and a url; if either is null, the !! throws
        // before any job starts.
        val retry = config.retry!!
        val request =
            NetworkRequest(
                NetworkRequest.HttpMethod.POST,
                config.url!!,
                null,
                body,
                headers = buildHeaders(),
                retryCount = retry.count,
                retryInterval = retry.interval.toLong()
            )
        // The request is built even when this check then drops it, and a call made while a job is
        // active is not queued, so its types are not fetched.
        if (fetchJob?.isActive == true) {
            LogConfig.logger.logWithThrowable(TAG, "Config fetch is already in progress.")
            return
        }
        // The types are added before launch, so a concurrent check already sees them as in
        // progress.
        pendingTypes.addAll(configTypes)
        fetchJob =
            scope.launch {
                val response = HttpClient(request).execute()
                if (!response.hasError()) {
                    // If cancelFetch cancelled the job during the request, execution stops here,
                    // so nothing is written after the clear.
                    ensureActive()
                    // A body that is not JSON fails in applyResponse like a malformed one.
                    val configJson = runCatching { JSONObject(response.getBodyText()) }.getOrElse { JSONObject() }
                    applyResponse(configTypes, configJson)
                } else {
                    // On failure every requested type gets an attempt stamp from elapsedRealtime,
                    // a clock that counts from boot.
                    for (configType in configTypes) {
                        store?.setLastAttemptedTs(configType, SystemClock.elapsedRealtime())
                    }
                    LogConfig.logger.logWithThrowable(TAG, "Network issues in fetching the configs.")
                }
                pendingTypes.clear()
            }
    }

    suspend fun checkRequiredConfigOtherwiseRequest(
        requiredConfigs: Array<ServiceType>,
        preEmptive: Boolean = false,
    ) {
        var isInProgress = false
        val nonCachedConfigs: ArrayList<ServiceType> = arrayListOf()
        for (configType in requiredConfigs) {
            // preEmptive treats every type as not loaded, so each one is either waited on or
            // fetched again. For example, with A loaded, B pending in the active job and C
            // neither, isInProgress becomes true and only C goes into nonCachedConfigs.
            if (preEmptive || !isLoaded(configType)) {
                if (fetchJob?.isActive == true && pendingTypes.contains(configType)) {
                    isInProgress = true
                } else {
                    nonCachedConfigs.add(configType)
                }
            }
        }
        if (isInProgress) {
            awaitFetch()
        }
        if (nonCachedConfigs.isEmpty()) return
        // Any other active job is awaited first, because fetchConfigs drops calls while one runs;
        // the last await then holds the caller until this fetch ends.
        awaitFetch()
        fetchConfigs(nonCachedConfigs)
        awaitFetch()
    }

    fun isLatestVersion(latestVersion: String?): Boolean {
        // This is an exact string match, so "1.2" and "1.2.0" count as different and the SDK reads
        // as outdated.
        return (latestVersion == getAppVersion())
    }

    fun buildRequestBody(configTypes: List<ServiceType>): JSONObject {
        val configsArray = JSONArray()
        val appId = AppContextHolder.getAppId()
        val currentVersionName = getAppVersion()
        for (type in configTypes) {
            val item = JSONObject().apply {
                put("type", type.value)
                // With no store the value is null, and JSONObject.put with a null value removes
                // the key, so the item carries only its type.
                put("lastUpdatedTs", store?.getLastUpdatedTs(type))
            }
            configsArray.put(item)
        }
        return JSONObject().apply {
            put("appId", appId)
            put("version", currentVersionName)
            put("configs", configsArray)
        }
    }

    abstract fun getConfigTypes(): Array<ServiceType>

    fun filterStale(configTypes: List<ServiceType>): List<ServiceType> {
        // A type counts as stale only when the store reports it expired for its current expiry;
        // with no store the result is empty.
        return configTypes.filter { type ->
            store?.isExpired(type, expiryOf(type)) == true
        }
    }

    fun hasAllConfigs(requiredConfigs: Array<ServiceType>): Boolean {
        return requiredConfigs.all { configs.contains(resolveConfig(it)) }
    }

    suspend fun loadFromStore() {
        val context: Context = AppContextHolder.getContext() ?: return
        // The store has to be set here before any fetch, because request bodies and attempt stamps
        // go through it.
        store = openStore(context, storeName)
        val loadedConfigs = store?.loadConfigs(getConfigTypes())
        withContext(Dispatchers.Main.immediate) {
            loadedConfigs?.let { configs.addAll(it) }
        }
        configs.forEach {
            LogConfig.logger.logWithThrowable(TAG, "${it.getType()} is served from cache")
        }
        // Offline with an empty cache, nothing is requested and each type resolves to its default.
        if (loadedConfigs.isNullOrEmpty() && NetworkUtils.isOnline(context)) {
            // Nothing cached yet: fetch every config type, if device is online
            fetchConfigs(getConfigTypes().toMutableList())
            return
        }
        // When a config is expired, fire a request to fetch new config, if device is online
        val staleTypes = filterStale(getConfigTypes().toMutableList())
        if (staleTypes.isNotEmpty() && NetworkUtils.isOnline(context)) {
            fetchConfigs(staleTypes)
        }
        return
    }

    suspend fun applyResponse(configTypes: List<ServiceType>, configJson: JSONObject) {
        try {
            // The expected shape is an object with a configs array whose items hold status, type,
            // lastUpdatedTs and, for status 200, content; a missing key throws JSONException, and
            // every requested type then gets an attempt stamp.
            val configArray = configJson.getJSONArray("configs")
            val length = configArray.length()
            if (length <= 0) return
            for (i in 0 until length) {
                val configJsonObject = configArray.get(i) as JSONObject
                val status = configJsonObject.getInt("status")
                val type = configJsonObject.getString("type")
                val lastUpdatedTs = configJsonObject.getLong("lastUpdatedTs")
                val isRequested = configTypes.any { it.value == type }
                // Items for types that were not requested are skipped without an attempt stamp.
                if (!isRequested) continue
                if (status == 200) {
                    val contentJsonObject = configJsonObject.getJSONObject("content")
                    val config = parseConfig(parseType(type), contentJsonObject)
                    // A rejected config leaves the cached entry and the store untouched.
                    if (config == null || !config.isValid()) {
                        LogConfig.logger.logWithThrowable(TAG,
                            "Config is not valid ${type}" + " , falling back to default or last saved configs")
                    } else {
                        LogConfig.logger.logWithThrowable(TAG,
                            "Config parsed successfully and cached - ${config.mType.value}")
                        withContext(Dispatchers.Main.immediate) {
                            // CopyOnWriteArraySet.add keeps an existing equal element, so the old
                            // one is removed first to let the new value take its place.
                            configs.remove(config) // in case same key exist with different value
                            configs.add(config)
                        }
                        store?.putConfig(parseType(type), config.toJson().toString(), lastUpdatedTs)
                    }
                } else if (status == 304) {
                    LogConfig.logger.logWithThrowable(TAG,
                        "Config has not been changed. falling back to default or last saved configs")
                }
                // This runs for 200, 304 and any other status, so every handled item gets a fresh
                // attempt stamp.
                store?.setLastAttemptedTs(parseType(type), SystemClock.elapsedRealtime())
            }
        } catch (e: JSONException) {
            for (configType in configTypes) {
                store?.setLastAttemptedTs(configType, SystemClock.elapsedRealtime())
            }
            LogConfig.logger.logWithThrowable(TAG, "Invalid Response received.", e)
        } catch (e: Exception) {
            for (configType in configTypes) {
                store?.setLastAttemptedTs(configType, SystemClock.elapsedRealtime())
            }
            LogConfig.logger.logWithThrowable(TAG,
                "Exception occurred while converting config response into JSON")
        }
    }

    companion object {
        private val TAG = ConfigManager::class.java.simpleName
        /**
         * Preference name handed to openStore.
         */
        const val storeName = "config_store"
        const val timeoutMs = 1000L
    }
}
