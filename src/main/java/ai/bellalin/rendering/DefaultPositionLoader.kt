/*
 * Suspends its caller until ReadDefaultPositionAction, run on the renderer's scope, has filled the
 * shared result holder.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Fills result by running ReadDefaultPositionAction inside renderer.scope.
 */
class DefaultPositionLoader(private val renderer: RenderView,private val result: Ref.ObjectRef<String> ) {
    suspend operator fun invoke() {
        val defaultLoader = renderer.scope.launch {
            ReadDefaultPositionAction(renderer, result).run()
        }
        // join keeps invoke suspended until the action ends, so callers can read result.element
        // right after.
        defaultLoader.join()
    }
}
