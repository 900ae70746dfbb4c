package ai.bellalin.prime

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.AbstractInitManager
import ai.bellalin.core.AdComponent
import ai.bellalin.core.Logger
import ai.bellalin.core.ServiceType
import android.content.Context

object SdkInitializer : AbstractInitManager() {

    val TAG = SdkInitializer::class.java.simpleName
    private var initialized = false
    var primaryComponent: AdComponent? = null

    /**
     * Cancels pending config fetches and running event, tracker and analytics work.
     */
    override suspend fun deInitPrimaryComponents() {
        PrimeModule.configManager.cancelFetch()
        EventReporter.cancelScopes()
        EventTracker.stop()
        AnalyticsManager.cancelScope()
    }

    override suspend fun fetchConfig(
        context: Context?
    ): Boolean {
        if (initComponents(context).not()) {
            Logger.error(TAG, "Primary component Initialization failed")
            return false
        }

        // Adapters are initialized at most once. The flag is set only when a context was given, so
        // a call with a null context leaves this for a later call.
        if (!initialized && context != null) {
            val mediationServerConfig = PrimeModule.configManager
                .resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig
            BidAdapterManager.initAllAdapters(context, mediationServerConfig.adapters)
            BidAdapterManager.initAdapters(context, mediationServerConfig.adapters)
            initialized = true
        }
        return true
    }

    override suspend fun initPrimaryComponents(
        context: Context?
    ): Boolean {
        PrimeModule.configManager.loadFromStore()
        PrimeModule.configManager.ensureConfigs(adapters, false)
        // Without every config, init stops before event retries and tracker settings are set up.
        if (PrimeModule.configManager.hasAllConfigs(adapters).not())
            return false
        PrimeModule.configManager.notifyIfSdkOutdated()
        EventReporter.startRetry(null)
        // Runs after configs are loaded, so the resolved event-reporting settings are current.
        EventTracker.updateConfig()
        if (context != null) {
            AnalyticsManager.init(context)
        }
        return true
    }

    override val sdkVersion: String
        get() = PrimeProductInfo.instance.run { "$name-$displayVersion" }

    override val adapters: Array<ServiceType>
        get() = arrayOf(ServiceType.TYPE_MEDIATION_SERVER, ServiceType.TYPE_MEDIATION_CLIENT)

    val isDisabled: Boolean
        get() = (PrimeModule.configManager.resolveConfig(ServiceType.TYPE_ROOT) as RootConfig).sdk?.disabled ?: false
}
