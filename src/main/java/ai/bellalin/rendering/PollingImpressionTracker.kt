/*
 * Viewability tracker that checks visibility on every poll, at the interval set in the native-ad
 * impression settings of the render config.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.AdType
import ai.bellalin.prime.PrimeModule

internal open class PollingImpressionTracker(
    visibilityChecker: ViewabilityTracker.ViewabilityCheck,
    impressionType: Byte
) :
    ViewabilityTracker(
        visibilityChecker,
        impressionType
    ) {

    private var impressionConfig: RenderConfig.ImpressionViewability

    override fun getPollingInterval(): Int {
        return impressionConfig.getDisplayConfig().pollingInterval.toInt()
    }

    override fun onPoll() {
        checkVisibility()
    }

    /**
     * Read once at construction. The cast throws if resolveConfig does not return a RenderConfig
     * for TYPE_RENDER.
     */
    init {
        impressionConfig =
            (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig).getImpressionViewabilityConfig(
                AdType.NATIVE
            )
    }
}
