package ai.bellalin.rendering

internal class HandleClickAction(
    val renderer: RenderView,
    val url: String?
) {
    /**
     * fraudDetection is dereferenced only when there was no user interaction; if it is null then,
     * this throws.
     */
    fun run() {
        // With fraud detection on, clicks without user interaction are ignored
        if (!renderer.hasUserInteraction() &&
            renderer.mRenderConfig.fraudDetection!!.enabled
        ) return
        // A null listener skips only the notification; handleClick still runs.
        renderer.listener?.onAdClicked()
        renderer.handleClick(url)
    }
}
