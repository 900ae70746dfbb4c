package ai.bellalin.rendering

import kotlinx.coroutines.j_2

internal class LaunchChildCoroutine(val renderer: AdRenderer2) {
    /**
     * Suspending, so callers must be inside a coroutine or a suspend function.
     */
    suspend fun run() {
        j_2.b(
            AdRenderer2.scope(renderer)
        ) {
            RunInnerAction(renderer).run()
        }.j()
    }
}
