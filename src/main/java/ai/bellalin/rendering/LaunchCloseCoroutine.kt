/*
 * Runs CloseAction inside the renderer's scope and suspends until that job finishes.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.launch

internal class LaunchCloseCoroutine(
    val renderer: RenderView
) {
    suspend fun run() {
        renderer.scope.launch {
            CloseAction(renderer).run()
        }.join()
    }
}
