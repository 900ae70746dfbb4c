package ai.bellalin.rendering

import kotlinx.coroutines.launch

internal class LaunchClickCoroutine(
    val renderer: RenderView,
    val url: String?
) {
    /**
     * url is passed through unchanged, including null, to HandleClickAction.
     */
    suspend fun run() {
        renderer.scope.launch {
            HandleClickAction(renderer, url).run()
        }.join()
    }
}
