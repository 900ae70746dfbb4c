/*
 * Closes the renderer only once, guarded by the shared statusChanged flag; any later close or
 * status change just logs.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig

internal class CloseAction(val renderer: RenderView) {
    fun run() {
        if (!renderer.statusChanged.getAndSet(true)) {
            renderer.close()
        } else {
            LogConfig.logger.logWithThrowable(
                RenderView.TAG,
                "can't change the ad status again."
            )
        }
    }
}
