package ai.bellalin.rendering

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.j_2

internal class LaunchPositionCoroutine(
    val renderer: AdRenderer2,
    val result: Ref.ObjectRef<String>
) {
    /**
     * The same Ref is passed on, so the action's write reaches this caller.
     */
    suspend fun run() {
        j_2.b(
            AdRenderer2.scope(renderer)
        ) {
            ReadCurrentPositionAction(renderer, result).run()
        }.j()
    }
}
