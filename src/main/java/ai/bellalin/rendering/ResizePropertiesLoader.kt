/*
 * Writes the renderer's resize properties as JSON text into the shared result holder, converting
 * them inside renderer.scope.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ResizePropertiesLoader(private val renderer: RenderView,private val result: Ref.ObjectRef<String> ) {
    suspend operator fun invoke() {
        val resizePropertiesLoader = renderer.scope.launch {
            // If mResizeProperties is null, let is skipped, and toString on null stores the text
            // "null".
            result.element = renderer.mResizeProperties?.let { ResizeProperties.getConvertor.toJson(it) }.toString()
        }
        resizePropertiesLoader.join()
    }
}
