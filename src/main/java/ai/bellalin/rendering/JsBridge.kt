/*
 * Exposes methods that a WebView's JavaScript can call by name to drive an mraid ad, and sends
 * events back into the page as JavaScript strings. Every incoming call goes to the MraidBridge
 * given in the constructor, which does the real work; this class only logs, checks arguments and
 * turns failures into error reports. reportError is the shared failure path: it logs, broadcasts
 * an ERROR command through BridgeMessages with a JSON body, and raises an 'error' event in the
 * page. The outgoing methods build a script string and hand it to invokeJSCallback.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import android.content.Intent
import android.webkit.JavascriptInterface
import ai.bellalin.core.BridgeMessages
import org.json.JSONObject

/**
 * Bridge class to expose JavaScript interface for communication with ad's content
 */
open class JsBridge(
        private val listener: MraidBridge
) {

    /*
     * Notify the ad content that the impression was fired
     */
    fun fireImpression() {
        LogConfig.logger.logWithThrowable(TAG, "Impression event fired")
        // This event goes to window.bellalinMraid, while the other events sent from this class go
        // to window.mraid.
        listener.invokeJSCallback("window.bellalinMraid.broadcastEvent('onImpression');")
    }

    /**
     * close the ad container
     *
     * @param jsCallbackNamespace
     */
    @JavascriptInterface
    open fun close(jsCallbackNamespace: String?) {
        LogConfig.logger.logWithThrowable(TAG, "close called")
        // Any exception from the listener is caught here, so it stays inside this method and
        // becomes an error report for the 'close' action.
        try {
            listener.close()
        } catch (e: Exception) {
            e.printStackTrace()
            reportError("Failed to close ad; SDK encountered an unexpected error " + e, "close")
        }
    }

    @JavascriptInterface
    open fun expand(jsCallbackNamespace: String?, expandUrl: String?) {
        LogConfig.logger.logWithThrowable(TAG, "expand called. Url:$expandUrl")
        if (expandUrl != null && expandUrl.isNotEmpty() && !expandUrl.startsWith("http")) {
            reportError("Invalid URL", "expand")
            return
        }
        listener.expand(expandUrl)
    }

    @JavascriptInterface
    open fun fireAdFailed(jsCallbackNamespace: String?, errorReason: String?) {
        // The reason string from the page is passed on as given, null included.
        listener.notifyFailure(errorReason)
    }

    @JavascriptInterface
    open fun fireAdReady(jsCallbackNamespace: String?) {
        // The page saying that its content is ready is what makes the listener show the ad.
        listener.show()
    }

    @JavascriptInterface
    open fun getCurrentPosition(jsCallbackNamespace: String?): String? {
        // This getter and the ones below return the listener's value straight to the calling
        // script, with no checking.
        return listener.getCurrentPosition()
    }

    @JavascriptInterface
    open fun getDefaultPosition(jsCallbackNamespace: String?): String {
        return listener.getDefaultPosition()
    }

    @JavascriptInterface
    open fun getExpandProperties(jsCallbackNamespace: String?): String? {
        return listener.getExpandProperties()
    }

    @JavascriptInterface
    open fun getMaxSize(jsCallbackNamespace: String?): String? {
        return listener.getMaxSize()
    }

    @JavascriptInterface
    open fun getNetworkType(jsCallbackNamespace: String?): Int {
        LogConfig.logger.logWithThrowable(TAG, "getNetworkType called")
        return listener.getNetworkType()
    }

    @JavascriptInterface
    open fun getOrientation(jsCallbackNamespace: String?): String? {
        LogConfig.logger.logWithThrowable(TAG, "getOrientation called")

        // The orientation comes from the global AdSettings, not from the listener, and is turned
        // into degrees as a string.
        val orientation = ai.bellalin.core.AdSettings.orientation

        // Portrait gives "0", landscape "90", reverse portrait "180" and reverse landscape "270";
        // a value that matches none of the four gives "-1".
        return when {
            orientation == ai.bellalin.core.AdSettings.OrientationType.PORTRAIT.value ->
                "0"
            orientation == ai.bellalin.core.AdSettings.OrientationType.LANDSCAPE.value ->
                "90"
            orientation == ai.bellalin.core.AdSettings.OrientationType.REVERSE_PORTRAIT.value ->
                "180"
            orientation == ai.bellalin.core.AdSettings.OrientationType.REVERSE_LANDSCAPE.value ->
                "270"
            else ->
                "-1"
        }
    }

    @JavascriptInterface
    open fun getOrientationProperties(jsCallbackNamespace: String?): String? {
        LogConfig.logger.logWithThrowable(TAG, "getOrientationProperties called")
        return listener.getOrientationProperties()
    }

    @JavascriptInterface
    open fun getPlacementType(jsCallbackNamespace: String?): String? {
        return listener.getPlacementType()
    }

    @JavascriptInterface
    open fun getResizeProperties(jsCallbackNamespace: String?): String? {
        return listener.getResizeProperties()
    }

    @JavascriptInterface
    open fun getScreenSize(jsCallbackNamespace: String?): String? {
        return listener.getScreenSize()
    }

    @JavascriptInterface
    open fun getState(jsCallbackNamespace: String?): String? {
        return listener.getState()
    }

    @JavascriptInterface
    open fun getVersion(jsCallbackNamespace: String?): String? {
        return listener.getVersion()
    }

    @JavascriptInterface
    open fun isViewable(jsCallbackNamespace: String?): Boolean {
        return listener.isViewable()
    }

    @JavascriptInterface
    open fun log(jsCallbackNamespace: String?, message: String) {
        // The page's message is only logged; nothing is passed to the listener.
        LogConfig.logger.logWithThrowable(TAG, "Log called. Message:$message")
    }

    @JavascriptInterface
    open fun onActionSuccess() {
        // Takes no namespace argument, unlike the other entry points.
        listener.onActionSuccess()
    }

    @JavascriptInterface
    open fun onOrientationChange(jsCallbackNamespace: String?) {
        // Only logs; orientation changes reported by the page go nowhere else.
        LogConfig.logger.logWithThrowable(TAG, ">>> onOrientationChange() >>> This API is deprecated!")
    }

    @JavascriptInterface
    open fun onRewardsUnlocked(jsCallbackNamespace: String?) {
        LogConfig.logger.logWithThrowable(TAG, "Rewards Unlocked")

        listener.onRewardsUnlocked()
    }

    @JavascriptInterface
    open fun onVideoEvent(jsCallbackNamespace: String?, eventName: String, arguments: String?) {
        // The event name and arguments pass through unchecked, and arguments may be null.
        listener.handleVideoEvent(eventName, arguments)
    }

    @JavascriptInterface
    open fun open(jsCallbackNamespace: String, url: String?) {
        LogConfig.logger.logWithThrowable(TAG, "open called. Url:$url")
        // Only null or empty URLs are rejected; unlike expand, no "http" prefix is needed, so
        // links such as "tel:" or "sms:" reach listener.open.
        if (url == null || url.isEmpty()) {
            reportError("open called with invalid url $url", "open")
            return
        }
        listener.open(url)
    }

    @JavascriptInterface
    open fun playVideo(jsCallbackNamespace: String?, url: String?) {

        val renderView = listener
        if (renderView == null) {
            LogConfig.logger.logWithThrowable(TAG, "Found a null instance of render view!")
            return
        }
        if (url == null || url.isEmpty() || !url.startsWith("http") ||
                !(url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("m4v"))) {
            reportError("Null or empty or invalid media playback URL supplied", "playVideo")
            return
        }
        try {
            // Any exception during playback becomes an "UnExpectedError" report and does not leave
            // this method.
            renderView.playVideo(url)
        } catch (e: Exception) {
            reportError("UnExpectedError", "playVideo")
            return
        }
    }

    @JavascriptInterface
    open fun resize(jsCallbackNamespace: String?) {
        LogConfig.logger.logWithThrowable(TAG, "resize called")
        try {
            // As with close, failures in the listener are caught and reported under the 'resize'
            // action.
            listener.resize()
        } catch (e: Exception) {
            reportError("UnExpectedError", "resize")
        }
    }

    @JavascriptInterface
    open fun setExpandProperties(
            jsCallbackNamespace: String?,
            expandPropertiesString: String?
    ) {
        LogConfig.logger.logWithThrowable(TAG, "setExpandProperties called. Params:$expandPropertiesString")
        // A null string is reported as missing fields and never reaches the listener; an empty
        // string is passed on.
        if (expandPropertiesString == null) {
            reportError("All mandatory fields are not present", "setExpandProperties")
            return
        }

        listener.setExpandProperties(expandPropertiesString)
    }

    @JavascriptInterface
    open fun setOrientationProperties(
            jsCallbackNamespace: String?,
            orientationPropertiesString: String
    ) {
        LogConfig.logger.logWithThrowable(TAG, "setOrientationProperties called. Params:$orientationPropertiesString")
        listener.setOrientationProperties(orientationPropertiesString)
    }

    /**
     * Set resize properties for creative
     *
     * @param jsCallbackNamespace
     * @param resizePropertiesString
     */
    @JavascriptInterface
    open fun setResizeProperties(
            jsCallbackNamespace: String?,
            resizePropertiesString: String?
    ) {

        LogConfig.logger.logWithThrowable(TAG, "setResizeProperties called. Properties:$resizePropertiesString")

        // Same rule as setExpandProperties: null is reported, and any other string, empty
        // included, goes to the listener unparsed.
        if (resizePropertiesString == null) {
            reportError("All mandatory fields are not present", "setResizeProperties")
            return
        }

        listener.setResizeProperties(resizePropertiesString)
    }

    /**
     * Answers mraid.supports: "true" for a feature the SDK handles, else "false".
     */
    @JavascriptInterface
    open fun supports(jsCallbackNamespace: String?, feature: String?): String {
        LogConfig.logger.logWithThrowable(TAG, "supports called. Feature:$feature")
        // Matching is exact and case-sensitive: "tel" gives "true", while "Tel", "calendar" or
        // null give "false". The answer is the string form of the Boolean.
        return (feature in supportedFeatures).toString()
    }

    @JavascriptInterface
    open fun useCustomClose(
            jsCallbackNamespace: String?,
            customClose: Boolean
    ) {
        LogConfig.logger.logWithThrowable(TAG, "useCustomClose called:$customClose")

        listener.useCustomClose(customClose)
    }

    fun notifySizeChange(newWidth: Int, newHeight: Int) {
        // Builds a script such as window.mraid.broadcastEvent('sizeChange', 320, 50); from the two
        // numbers, with the width first.
        listener.invokeJSCallback(
                "window.mraid.broadcastEvent(" +
                        "'sizeChange', " +
                        newWidth + ", " +
                        newHeight +
                        ");"
        )
    }

    companion object {
        private val TAG = JsBridge::class.simpleName!!

        //maintain the bridge scheme
        const val bridgeScheme = "mraidBridge://"

        // tel: and sms: links open through UrlHandler; HTML5 video plays in the WebView
        private val supportedFeatures = listOf("sms", "tel", "inlineVideo")
    }

    /**
     * Broadcasts a rendering command: the intent action is the RENDERING message type, the
     * command's value goes under "rendering_getter_setter_type" and values.toString() under
     * "rendering_getter_setter_value", so a JSONObject arrives as its JSON text.
     */
    internal fun sendAction(action: BridgeMessages.BridgeCommand, values: Any) {
        val intent = Intent(BridgeMessages.MessageType.RENDERING.toString())
        intent.putExtra("rendering_getter_setter_type", action.value)
        intent.putExtra("rendering_getter_setter_value", values.toString())
        // send a broadcast to the registered listeners to inform the command and the arguments
        BridgeMessages.send(intent)
    }

    /**
     * Logs, then broadcasts an ERROR command whose value is a JSON object with "message" and
     * "action" keys, then raises an 'error' event in the page with the same two strings.
     */
    fun reportError(message: String, action: String) {
        LogConfig.logger.logWithThrowable(TAG, "$message, action: $action")
        sendAction(
                BridgeMessages.BridgeCommand.ERROR,
                JSONObject(mapOf("message" to message, "action" to action))
        )
        // Both strings go inside double quotes as they are; for example ("Invalid URL", "expand")
        // gives window.mraid.broadcastEvent('error', "Invalid URL", "expand").
        listener.invokeJSCallback("window.mraid.broadcastEvent('error', \"$message\", \"$action\")")
    }

    /**
     * Notifies mraid.js of a viewable change.
     */
    fun notifyViewableChange(isViewable: Boolean) {

        // Joining the Boolean to the strings writes true or false, as in
        // window.mraid.broadcastEvent('viewableChange',true);.
        listener.invokeJSCallback(
                "window.mraid.broadcastEvent('viewableChange'," + isViewable + ");"
        )
    }

    fun setSupportedFeatures(features: Array<String>) {
        // Builds an array literal from the names: ["sms","tel"] gives
        // window.mraidview.supportedFeatures = ["sms","tel"], and an empty array gives []. A comma
        // goes before every element after the first.
        val builder = StringBuilder("window.mraidview.supportedFeatures = [")
        for ((index, feature) in features.withIndex()) {
            if (index > 0) builder.append(",")
            builder.append("\"$feature\"")
        }
        builder.append("]")

        listener.invokeJSCallback(builder.toString())
    }
}
