/*
 * Turns a mediation partner name into adapter objects by building fully qualified class names and
 * creating them through reflection, returning null whenever a step fails. Each ad-format getter
 * checks compatibility, then initialization in BidAdapterManager, and only then instantiates; the
 * SDK getter checks compatibility alone. Compatibility is read once per partner from a static
 * version field of a BuildConfig class and cached in BidAdapterManager.compatibilityStatus. A
 * separate registry maps object hashes to adapter class names.
 */
package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter

internal object AdapterLoader {

    private val LOG_TAG: String = AdapterLoader::class.java.simpleName
    /**
     * Registry of adapter class names keyed by an object hash; LinkedHashMap keeps insertion
     * order, and a repeated hash replaces the earlier name.
     */
    private val adapterClassNames = LinkedHashMap<Int, String>()

    private const val ADAPTER_PACKAGE = "ai.bellalin.mediation.adapters"
    private const val RENDERING_PACKAGE = "ai.bellalin.rendering"
    private const val COMPATIBILITY_VERSION_KEY = "ADAPTER_COMPATIBILITY_VERSION"

    @JvmStatic
    fun getSdkAdapter(sdkConfiguration: AdapterSdkConfiguration): BellalinBaseSDKAdapter? {
        // Only compatibility is checked here: no initialization check runs and no load-failure
        // message is logged, so a null result shows up only in the logs of isCompatible or
        // instantiateAdapter.
        if (!isCompatible(sdkConfiguration)) return null
        // For mTPName "Foo" this gives "ai.bellalin.mediation.adapters.foo.FooSDKAdapter". The
        // package segment is lowercased and the class prefix is kept as given.
        val adapterClassName =
            "$ADAPTER_PACKAGE.${sdkConfiguration.mTPName.lowercase()}.${sdkConfiguration.mTPName}SDKAdapter"
        // The as? cast turns both a failed instantiation and a class of the wrong type into null.
        return instantiateAdapter(adapterClassName) as? BellalinBaseSDKAdapter
    }

    @JvmStatic
    fun getInterstitialAdapter(adConfig: AdapterAdConfiguration): BellalinBaseInterstitialAdapter? {
        // Short-circuit order matters: isAdapterLoaded can trigger an initialization attempt,
        // which then runs only for partners already found compatible. Either failure logs one
        // generic message.
        if (!isCompatible(adConfig) || !isAdapterLoaded(adConfig)) {
            logLoadFailure(adConfig.mTPName)
            return null
        }
        val adapterClassName =
            "$ADAPTER_PACKAGE.${adConfig.mTPName.lowercase()}.${adConfig.mTPName}InterstitialAdapter"
        return instantiateAdapter(adapterClassName) as? BellalinBaseInterstitialAdapter
    }

    @JvmStatic
    fun getBannerAdapter(adConfig: AdapterAdConfiguration): BellalinBaseBannerAdapter? {
        if (!isCompatible(adConfig) || !isAdapterLoaded(adConfig)) {
            logLoadFailure(adConfig.mTPName)
            return null
        }
        val adapterClassName = "$ADAPTER_PACKAGE.${adConfig.mTPName.lowercase()}.${adConfig.mTPName}BannerAdapter"
        return instantiateAdapter(adapterClassName) as? BellalinBaseBannerAdapter
    }

    @JvmStatic
    fun getNativeAdapter(adConfig: AdapterAdConfiguration): BellalinBaseNativeAdapter? {
        if (!isCompatible(adConfig) || !isAdapterLoaded(adConfig)) {
            logLoadFailure(adConfig.mTPName)
            return null
        }
        val adapterClassName = "$ADAPTER_PACKAGE.${adConfig.mTPName.lowercase()}.${adConfig.mTPName}NativeAdapter"
        return instantiateAdapter(adapterClassName) as? BellalinBaseNativeAdapter
    }

    @JvmStatic
    fun getSplashAdapter(adConfig: AdapterAdConfiguration): BellalinBaseSplashAdapter? {
        if (!isCompatible(adConfig) || !isAdapterLoaded(adConfig)) {
            logLoadFailure(adConfig.mTPName)
            return null
        }
        val adapterClassName = "$ADAPTER_PACKAGE.${adConfig.mTPName.lowercase()}.${adConfig.mTPName}SplashAdapter"
        return instantiateAdapter(adapterClassName) as? BellalinBaseSplashAdapter
    }

    @JvmStatic
    fun getRewardedAdapter(adConfig: AdapterAdConfiguration): BellalinBaseRewardedAdapter? {
        if (!isCompatible(adConfig) || !isAdapterLoaded(adConfig)) {
            logLoadFailure(adConfig.mTPName)
            return null
        }
        val adapterClassName = "$ADAPTER_PACKAGE.${adConfig.mTPName.lowercase()}.${adConfig.mTPName}RewardedAdapter"
        return instantiateAdapter(adapterClassName) as? BellalinBaseRewardedAdapter
    }

    fun isAdapterLoaded(adConfig: AdapterAdConfiguration): Boolean {
        // Reads the shared initialization map keyed by partner name; a missing entry and false
        // both count as not loaded.
        val initStatus = BidAdapterManager.initMap
        val status = initStatus[adConfig.mTPName]
        if (status == true) return true
        // Try to initialize the adapter, then read its status again
        BidAdapterManager.initAdapter(adConfig)
        // The second read decides the result; if initAdapter leaves the entry absent or false, the
        // adapter counts as not loaded and initialization is tried again on the next call.
        return initStatus[adConfig.mTPName] == true
    }

    @JvmStatic
    fun isCompatible(sdkConfiguration: AdapterSdkConfiguration): Boolean {
        // The compatibility result is cached per mediation partner
        val compatibilityStatus = BidAdapterManager.compatibilityStatus
        // A cached false is returned too, so an incompatible or missing adapter is logged only on
        // the first call for that partner name.
        compatibilityStatus[sdkConfiguration.mTPName]?.let { return it }
        var isAdapterCompatible: Boolean
        try {
            // The "Bellalin" partner reads its version from the rendering package. Every other
            // partner reads it from its own adapter package.
            val buildConfigClassName =
                if (sdkConfiguration.mTPName == "Bellalin") "$RENDERING_PACKAGE.BuildConfig" else "$ADAPTER_PACKAGE.${sdkConfiguration.mTPName.lowercase()}.BuildConfig"
            // A missing BuildConfig class throws ClassNotFoundException, which is reported as the
            // adapter not being included.
            val clazz = Class.forName(buildConfigClassName)
            // Field.get with a null receiver reads a static field; an instance or inaccessible
            // field throws and lands in the generic Exception branch.
            val compatibilityVersionVal = clazz.getDeclaredField(COMPATIBILITY_VERSION_KEY)[null]
            // Only the exact String "2" passes: "1" or "2.0" give false with the incompatibility
            // error, and an Int 2 gives false with the version type error.
            if (compatibilityVersionVal == null) isAdapterCompatible = false
            else if (compatibilityVersionVal !is String) {
                isAdapterCompatible = false
                LogConfig.logger.log(
                    LogLevel.ERROR,
                    LOG_TAG,
                    "${sdkConfiguration.mTPName} adapter compatibility could not be performed as version type is not valid. Please modify the version type in adapter's build.gradle"
                )
            } else if (compatibilityVersionVal == "2") {
                isAdapterCompatible = true
                LogConfig.logger.log(
                    LogLevel.DEBUG,
                    LOG_TAG,
                    "${sdkConfiguration.mTPName} adapter is compatible with the bellalin sdk integrated."
                )
            } else {
                isAdapterCompatible = false
                LogConfig.logger.log(
                    LogLevel.ERROR,
                    LOG_TAG,
                    "${sdkConfiguration.mTPName} adapter version is not compatible with the bellalin sdk. Please build with the compatible adapter"
                )
            }
        } catch (e: ClassNotFoundException) {
            isAdapterCompatible = false
            LogConfig.logger.log(
                LogLevel.ERROR,
                LOG_TAG,
                "${sdkConfiguration.mTPName} adapter compatibility could not be performed as the adapter is not included"
            )
        } catch (e: NoSuchFieldException) {
            isAdapterCompatible = false
            LogConfig.logger.log(
                LogLevel.ERROR,
                LOG_TAG,
                "${sdkConfiguration.mTPName} adapter compatibility version is not present.Please modify the adapter build.gradle to include the appropriate version"
            )
        } catch (e: Exception) {
            // The specific ClassNotFoundException and NoSuchFieldException are caught first, so
            // this branch gets only other failures, such as access errors from the field read.
            isAdapterCompatible = false
            LogConfig.logger.log(
                LogLevel.ERROR,
                LOG_TAG,
                "${sdkConfiguration.mTPName} adapter compatibility could not be performed due to internal error"
            )
        }
        // Every branch reaches here, so each outcome, failures included, is stored before
        // returning.
        compatibilityStatus[sdkConfiguration.mTPName] = isAdapterCompatible
        return isAdapterCompatible
    }

    /**
     * Creates an instance through the no-argument constructor of the named class; any failure is
     * logged with its throwable and yields null instead of propagating.
     */
    private fun instantiateAdapter(adapterClassName: String): Any? {
        var adapter: Any?
        try {
            // Without a zero-parameter constructor, getDeclaredConstructor throws
            // NoSuchMethodException, which is logged below.
            val constructor = Class.forName(adapterClassName).getDeclaredConstructor()
            adapter = constructor.newInstance()
        } catch (e: ClassNotFoundException) {
            adapter = null
            LogConfig.logger.logWithThrowable(
                LOG_TAG,
                "Exception occurred while finding class $adapterClassName",
                e
            )
        } catch (e: NoSuchMethodException) {
            adapter = null
            LogConfig.logger.logWithThrowable(
                LOG_TAG,
                "Exception occurred while calling method on class $adapterClassName",
                e
            )
        } catch (e: Exception) {
            adapter = null
            LogConfig.logger.logWithThrowable(LOG_TAG, "Exception occurred while getSDKBaseAdapter", e)
        }
        return adapter
    }

    private fun logLoadFailure(adapterName: String?) {
        LogConfig.logger.log(
            LogLevel.ERROR,
            LOG_TAG,
            "$adapterName adapter could not be instantiated due to one of the following reasons\n1.Incompatible 2.Not included. 3.Adapter Initialization failed\n Please check the logs at the time of bellalin initialization for more info."
        )
    }

    /**
     * Null class names are ignored; a non-null name overwrites any earlier entry for the same
     * hash.
     */
    fun addAdapterClass(objectHash: Int, className: String?) {
        className?.run { adapterClassNames[objectHash] = className }
    }

    /**
     * containsValue scans every entry, so cost grows with the registry size; a null name returns
     * false.
     */
    fun containsAdapterClass(className: String?): Boolean =
        className?.run { adapterClassNames.containsValue(className) } ?: false

    /**
     * Removal goes by hash alone; the name only has to be non-null and is not compared with the
     * stored one.
     */
    fun removeAdapterClass(objectHash: Int, objectClassName: String?) {
        objectClassName?.run {
            adapterClassNames.remove(objectHash)
        }
    }
}
