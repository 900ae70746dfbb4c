/*
 * Sets the ad status, with errorReason when it is non-null, unless the status has already changed.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig

internal class SetStatusAction(
    val renderer: RenderView,
    val errorReason: String?
) {
    fun run() {
        // CloseAction uses the same flag, so only the first status change or close goes ahead and
        // later ones just log.
        if (!renderer.statusChanged.getAndSet(true)) {
            if (errorReason != null) {
                renderer.setStatus(errorReason)
            } else {
                renderer.setStatus()
            }
        } else {
            LogConfig.logger.logWithThrowable(
                RenderView.TAG,
                "can't change the ad status again."
            )
        }
    }
}
