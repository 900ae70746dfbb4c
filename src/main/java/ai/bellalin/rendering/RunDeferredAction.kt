/*
 * Holds a RenderView and runs its deferred action whenever run is called.
 */
package ai.bellalin.rendering

/**
 * Delegates straight to runDeferredAction, with none of the status or interaction checks other
 * actions make.
 */
internal class RunDeferredAction(val renderer: RenderView) {
    fun run() {
        renderer.runDeferredAction()
    }
}
