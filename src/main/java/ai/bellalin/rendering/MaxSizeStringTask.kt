package ai.bellalin.rendering

import kotlin.jvm.internal.Ref

class MaxSizeStringTask(private val result: Ref.ObjectRef<String>,private val renderer: RenderView) {
   suspend operator fun invoke() {
        // Runs directly in the caller's coroutine, without launching on renderer.scope.
        result.element = renderer.processGetMaxSize().toString()
    }
}
