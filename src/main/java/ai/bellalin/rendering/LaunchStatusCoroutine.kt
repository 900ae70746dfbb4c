package ai.bellalin.rendering

import kotlinx.coroutines.launch

internal class LaunchStatusCoroutine(
    val renderer: RenderView,
    val errorReason: String?
) {
    /**
     * errorReason may be null; SetStatusAction then calls setStatus with no argument.
     */
    suspend fun run() {
        renderer.scope.launch {
            SetStatusAction(renderer, errorReason).run()
        }.join()
    }
}
