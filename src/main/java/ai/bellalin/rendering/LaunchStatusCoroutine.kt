package ai.bellalin.rendering

import kotlinx.coroutines.j_2

internal class LaunchStatusCoroutine(
    val renderer: AdRenderer2,
    val arg: String?
) {
    /**
     * arg may be null; SetStatusAction then calls setStatus with no argument.
     */
    suspend fun run() {
        j_2.b(
            AdRenderer2.scope(renderer)
        ) {
            SetStatusAction(renderer, arg).run()
        }.j()
    }
}
