/*
 * Fills result with the current position, read inside the renderer's scope.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class LaunchPositionCoroutine(
    val renderer: RenderView,
    val result: Ref.ObjectRef<String>
) {
    suspend fun run() {
        // After join, result.element holds the value.
        renderer.scope.launch {
            ReadCurrentPositionAction(renderer, result).run()
        }.join()
    }
}
