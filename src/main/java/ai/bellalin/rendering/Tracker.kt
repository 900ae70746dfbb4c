/*
 * Pairs a tracking URL with its event type and lets an error code be written into the URL.
 */
package ai.bellalin.rendering

/**
 * One VAST tracking URL and the event it is fired on, e.g. "start", "click", "Impression" or
 * "error".
 */
class Tracker(url: String?, val eventType: String) {
    var url: String? = url
        private set

    /**
     * Puts errorCode in place of the [ERRORCODE] macro; the URL keeps it for later reads.
     */
    fun applyErrorCode(errorCode: Int) {
        // A null URL stays null, and after the first call the macro is gone, so later codes change
        // nothing.
        url = url?.replace(VastMacro.ERROR_CODE.macro, errorCode.toString())
    }
}
