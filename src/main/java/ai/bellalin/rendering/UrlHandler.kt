/*
 * Launches a browsable intent for a click-through URL and, when no activity accepts it, retries
 * with an explicit fallback URL or with the URL carried inside an intent: URI. Each retry is a
 * recursive handle call that goes through the same parse-and-launch path. extractFallbackUrl only
 * reads the fallback extra out of an intent: URI. Every failure is logged and becomes a null
 * return; nothing is thrown to the caller.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * Opens a click-through URL in whatever app handles it, falling back to the given fallback URL or
 * to an intent: URI's browser_fallback_url.
 */
internal object UrlHandler {
    private val TAG = UrlHandler::class.java.simpleName

    /**
     * Returns the URL that was opened, or null if nothing could handle it or parsing failed.
     */
    fun handle(context: Context?, url: String, fallbackUrl: String? = null): String? {

        // Without a context nothing can be launched, so null is returned without logging.
        context ?: return null

        try {
            // Flags 0 parses an ordinary URI, or an intent: URI only in its "intent:" form.
            val intent = Intent.parseUri(url, 0)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector, with the browsable category, keeps the URI from
            // naming the exact activity it launches.
            intent.component = null
            intent.selector = null
            try {
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                context.startActivity(intent)
                return url
            } catch (e: ActivityNotFoundException) {
                LogConfig.logger.logWithThrowable(TAG, "No app can handle the:$url, trying with fallback URL if any")
                // An explicit fallback is tried first. It is opened without a further fallback
                // argument.
                if (!fallbackUrl.isNullOrEmpty()) {
                    // The recursive call passes no fallback, so a failing fallback URL ends in
                    // null, unless it is itself an intent: URI with its own browser_fallback_url.
                    return handle(context, fallbackUrl)
                }
                // For intent: URIs, the browser_fallback_url extra is URL-decoded and opened
                // instead.
                if ("intent" == Uri.parse(url).scheme) {
                    var browserFallbackUrl = extractFallbackUrl(url)
                    if (!browserFallbackUrl.isNullOrEmpty()) {
                        // Percent escapes are decoded before use, e.g. %2F becomes /; a malformed
                        // escape throws to the outer catch and gives null.
                        browserFallbackUrl = URLDecoder.decode(browserFallbackUrl, "UTF-8")
                        return handle(context, browserFallbackUrl)
                    }
                }
                return null
            }
        } catch (e: Exception) {
            // Parse errors from Intent.parseUri and errors thrown while handling the fallback both
            // end here.
            LogConfig.logger.logWithThrowable(TAG, "No app can handle the url:$url, Log : ${e.message}")
        }
        return null
    }

    /**
     * Returns null when the URI can't be parsed or has no browser_fallback_url extra.
     */
    private fun extractFallbackUrl(url: String): String? {

        var fallbackURL: String? = null
        try {
            // Parsing with URI_INTENT_SCHEME reads the extras encoded in the intent: URI, which
            // the flags-0 parse in handle does not.
            fallbackURL = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                .getStringExtra("browser_fallback_url")
        } catch (e: URISyntaxException) {
            LogConfig.logger.logWithThrowable(TAG, "Exception while getting Fallback Url :" + e.message)
        }

        return fallbackURL
    }
}
