/*
 * Converts the renderer's expand properties to JSON inside renderer.scope and writes the text into
 * the shared result holder.
 */
package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ExpandPropertiesLoader  (private val renderer: RenderView,private val result: Ref.ObjectRef<String> ) {
    suspend operator fun invoke(){
        val expandLoader = renderer.scope.launch {
            result.element = ExpandProperties.getConvertor.toJson(renderer.mExpandProperties).toString()
        }
        // join suspends the caller until result has been set.
        expandLoader.join()
    }
}
