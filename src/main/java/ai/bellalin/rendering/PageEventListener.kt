/*
 * Lets the WebView client forward page-load, link-opening and render-process events to the
 * renderer.
 */
package ai.bellalin.rendering

/**
 * Page events reported to the host; onError carries a reason string.
 */
interface PageEventListener {
    fun onPageFinished()
    fun onError(errorReason: String)
    fun onPageStarted()
    fun onUrlOpening()
    fun onResume()
    fun onUrlOpened()
    fun onRenderProcessGone()
}
