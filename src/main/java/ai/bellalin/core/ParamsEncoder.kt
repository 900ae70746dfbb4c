/*
 * Logs and URL-encodes request parameters.
 */
package ai.bellalin.core

import java.net.URLEncoder

object ParamsEncoder {
    private val TAG = ParamsEncoder::class.java.simpleName

    /**
     * Logs the parameters a request is about to send.
     */
    fun prepare(params: Map<String, String>?) {
        params?.let { LogConfig.logger.logWithThrowable(TAG, "Preparing params: $it") }
    }

    /**
     * URL-encodes each key and value as key=value and joins the pairs with the separator.
     */
    fun encode(params: Map<String, String>, separator: String): String {
        // Pairs follow the map's iteration order; with "&", {"a b": "x&y"} gives "a+b=x%26y".
        return params.entries.joinToString(separator) {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
    }
}
