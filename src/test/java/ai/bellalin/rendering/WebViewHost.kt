/*
 * Test helpers for WebView-based rendering under Robolectric: a WebView shadow that completes
 * every load with the client's page callbacks, an extension that marks an activity's window as
 * visible, and a depth-first search for the first RenderView in a view tree.
 */
package ai.bellalin.rendering

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A WebView under Robolectric loads nothing and runs no script; with this shadow each load of markup
 * or of a URL ends as a page load does, with the client's onPageStarted and onPageFinished on the
 * main looper. What the page's script would call, a test calls on the registered bridge.
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The client's page callbacks come first, then the load the base shadow records.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun loadUrl(url: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }
}

/**
 * Robolectric adds an activity's window without telling it that it is visible, so its views see the
 * window as GONE; this tells it, as the window manager does once the activity is on screen.
 */
fun Activity.showWindow() {
    // Calls the hidden ViewRootImpl method handleAppVisibility(true) through reflection.
    ReflectionHelpers.callInstanceMethod<Any>(
        window.decorView.viewRootImpl, "handleAppVisibility", ClassParameter.from(Boolean::class.javaPrimitiveType, true)
    )
    // Runs the work that the visibility change queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first RenderView in this view's tree. */
fun View.findRenderer(): RenderView? = when (this) {
    is RenderView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findRenderer() }
    else -> null
}
