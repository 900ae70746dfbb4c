package ai.bellalin.rendering

import kotlinx.coroutines.j_2

internal class LaunchClickCoroutine(
    val renderer: AdRenderer2,
    val arg: String?
) {
    /**
     * arg is passed through unchanged, including null, to HandleClickAction.
     */
    suspend fun run() {
        j_2.b(
            AdRenderer2.scope(renderer)
        ) {
            HandleClickAction(renderer, arg).run()
        }.j()
    }
}
