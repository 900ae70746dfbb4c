package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class OrientationPropertiesLoader(private val renderer: RenderView,private val result: Ref.ObjectRef<String> ) {
    suspend operator fun invoke() {
        // Conversion runs in renderer.scope rather than the caller's context; join waits for it.
        val orientationLoader = renderer.scope.launch {
            result.element = OrientationProperties.getConvertor.toJson(renderer.mOrientationProperties).toString()
        }
        orientationLoader.join()
    }
}
