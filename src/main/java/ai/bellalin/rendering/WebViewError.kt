package ai.bellalin.rendering

/**
 * Sealed class for WebView errors
 *
 * @param message Description of the error
 */
sealed class WebViewError(val message: String) {
    /**
     * Each error is a single object with fixed message text, so it can be matched with is or by
     * identity.
     */
    object WebViewLoadFailure : WebViewError("Failure in loading the WebView")
    object WebViewCrash : WebViewError("UnExpected Error - WebView Crashed")
}
