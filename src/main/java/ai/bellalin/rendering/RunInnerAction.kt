package ai.bellalin.rendering

/**
 * Delegates straight to runInnerAction, with none of the status or interaction checks other
 * actions make.
 */
internal class RunInnerAction(val renderer: AdRenderer2) {
    fun run() {
        renderer.runInnerAction()
    }
}
