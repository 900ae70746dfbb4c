/*
 * Stores the renderer's screen size as text in the shared result holder, computed inside
 * renderer.scope.
 */
package ai.bellalin.rendering

import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ScreenSizeLoader(private val renderer: RenderView,private val result: Ref.ObjectRef<String> ) {
   suspend operator fun invoke() {
        val sizeLoader = renderer.scope.launch {
            result.element = renderer.processGetScreenSize().toString()
        }
        // Suspends until the launched job has written result.
        sizeLoader.join()
    }
}
