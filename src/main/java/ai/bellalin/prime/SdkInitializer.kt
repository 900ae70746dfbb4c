/*
 * Drives SDK startup and shutdown on top of AbstractInitManager. initPrimaryComponents loads
 * stored configs and requests any that are missing. It continues only when both mediation configs
 * are present, then starts event retry, tracker config and analytics. fetchConfig runs that step
 * and then initialises bid adapters at most once. deInitPrimaryComponents cancels the config fetch
 * and the reporting, tracking and analytics scopes.
 */
package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.AbstractInitManager
import ai.bellalin.core.AdComponent
import ai.bellalin.core.ServiceType
import android.content.Context

object SdkInitializer : AbstractInitManager() {

    val TAG = SdkInitializer::class.java.simpleName
    /**
     * Set only after the adapters are initialised, and never reset here, so a later deinit and
     * reinit skips adapter setup.
     */
    private var initialized = false
    /**
     * Read by MediationAdProvider.fetchAd before each request.
     */
    var primaryComponent: AdComponent? = null

    override suspend fun deInitPrimaryComponents() {
        PrimeModule.cancelFetch()
        EventReporter.cancelScopes()
        EventTracker.stop()
        AnalyticsManager.cancelScope()
    }

    override suspend fun fetchConfig(
        context: Context?
    ): Boolean {
        if (initPrimary(context).not()) {
            LogConfig.logger.log(LogLevel.ERROR, TAG, "Primary component Initialization failed")
            return false
        }

        // A call with a null context leaves the flag false, so a later call that has a context
        // still initialises the adapters.
        if (!initialized && context != null) {
            val mediationServerConfig = PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig
            BidAdapterManager.initAllAdapters(context, mediationServerConfig.adapters)
            BidAdapterManager.initAdapters(context, mediationServerConfig.adapters)
            initialized = true
        }
        return true
    }

    override suspend fun initPrimaryComponents(
        context: Context?
    ): Boolean {
        PrimeModule.loadFromStore()
        PrimeModule.checkRequiredConfigOtherwiseRequest(getRequiredConfigs(), false)
        // If configs are still missing after the request, this returns false and fetchConfig logs
        // an error.
        if (PrimeModule.hasAllConfigs(getRequiredConfigs()).not())
            return false
        PrimeModule.notifyIfSdkOutdated()
        EventReporter.triggerRetry()
        // Runs after the config check, so the client config it casts is present.
        EventTracker.updateConfig()
        if (context != null) {
            AnalyticsManager.onForeground()
            AnalyticsManager.init(context)
        }
        return true
    }

    override fun getSdkVersion(): String = PrimeProductInfo.getSdkVersion()

    override fun getRequiredConfigs(): Array<ServiceType> =
        arrayOf(ServiceType.TYPE_MEDIATION_SERVER, ServiceType.TYPE_MEDIATION_CLIENT)

    /**
     * Counts as enabled when the root config has no sdk section or no disabled value.
     */
    val isDisabled: Boolean
        get() = (PrimeModule.resolveConfig(ServiceType.TYPE_ROOT) as RootConfig).sdk?.disabled ?: false
}
