/*
 * Runs the renderer's pending deferred action on its coroutine scope and waits for it to end.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.launch

internal class LaunchDeferredActionCoroutine(val renderer: RenderView) {
    /**
     * Suspending, so callers must be inside a coroutine or a suspend function.
     */
    suspend fun run() {
        renderer.scope.launch {
            RunDeferredAction(renderer).run()
        }.join()
    }
}
