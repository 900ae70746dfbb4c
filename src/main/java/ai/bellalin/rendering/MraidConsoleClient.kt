/*
 * Logs WebView console messages containing the bridge error marker under the "Mraid Error" tag and
 * returns true for them; all other messages, including null ones, return false.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class MraidConsoleClient : WebChromeClient() {
    private val errorMarker = "mraidBridgeError"
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.message()?.let{
            if (it.contains(errorMarker)) {
                LogConfig.logger.logWithThrowable("Mraid Error", it)
                return true
            }
        }
        return false
    }
}
