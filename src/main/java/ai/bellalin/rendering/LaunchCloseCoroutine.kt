package ai.bellalin.rendering

import kotlinx.coroutines.j_2

internal class LaunchCloseCoroutine(
    val renderer: AdRenderer2
) {
    /**
     * Suspending; callers must run in a coroutine or another suspend function.
     */
    suspend fun run() {
        j_2.b(
            AdRenderer2.scope(renderer)
        ) {
            CloseAction(renderer).run()
        }.j()
    }
}
