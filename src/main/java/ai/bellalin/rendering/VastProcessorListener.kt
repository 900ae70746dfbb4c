/*
 * On success the response is set and the error is null; on failure the reverse.
 */
package ai.bellalin.rendering

interface VastProcessorListener {
    fun onVastResult(success: Boolean, vastResponse: VastResponse?, vastError: String?)
}
