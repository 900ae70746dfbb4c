/*
 * Reports a custom tab screen's lifecycle back to its host: shown, closed, or failed to show.
 */
package ai.bellalin.rendering

/**
 * Custom tab screen events; onScreenDisplayAttemptFailed carries the URL that could not be shown,
 * so the caller can open it another way.
 */
internal interface BrowserCallback {
    fun onBrowserScreenDisplayed()
    fun onBrowserScreenDismissed()
    fun onScreenDisplayAttemptFailed(url: String)
}
