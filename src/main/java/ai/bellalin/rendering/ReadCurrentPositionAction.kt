/*
 * Stores the renderer's current position, converted with toString, in the caller's shared
 * reference.
 */
package ai.bellalin.rendering

import kotlin.jvm.internal.Ref

internal class ReadCurrentPositionAction(
    val renderer: RenderView,
    val result: Ref.ObjectRef<String>
) {
    fun run() {
        result.element = renderer.processGetCurrentPosition().toString()
    }
}
