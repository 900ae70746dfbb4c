package ai.bellalin.rendering

import ai.bellalin.core.LogConfig

internal class CloseAction(val renderer: AdRenderer2) {
    fun run() {
        // This is the same flag as SetStatusAction uses, so once either has run, this only logs.
        if (!AdRenderer2.statusChanged(renderer).getAndSet(true)) {
            renderer.close()
        } else {
            LogConfig.logger.log(
                AdRenderer2.TAG,
                "can't change the ad status again."
            )
        }
    }
}
