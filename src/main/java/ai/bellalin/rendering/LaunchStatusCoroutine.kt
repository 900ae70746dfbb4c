package ai.bellalin.rendering

import kotlinx.coroutines.launch

internal class LaunchStatusCoroutine(
    val renderer: RenderView,
    val arg: String?
) {
    /**
     * arg may be null; SetStatusAction then calls setStatus with no argument.
     */
    suspend fun run() {
        renderer.scope.launch {
            SetStatusAction(renderer, arg).run()
        }.join()
    }
}
