/*
 * Parses a VAST XML string on a background coroutine, checks the parsed response for an error
 * code, media files and a usable media URL, and reports exactly one outcome per request to a
 * listener on the main thread. Each failure path logs and sends an error code formatted as
 * "code-description", with a null response. Calling cancel stops requests still in flight, so they
 * never reach their listener.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class VastProcessor {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests
     * running in it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * A cancelled scope launches nothing, so later processVast calls never call their listener.
     */
    fun cancel() = scope.cancel()

    // The listener is always called on the main thread.
    private suspend fun deliverResult(
        isSuccess: Boolean,
        vastResponse: VastResponse?,
        vastErrorCode: ErrorCode?,
        vastProcessorListener: VastProcessorListener,
    ) {
        withContext(Dispatchers.Main.immediate) {
            // An error code C with description D becomes the string "C-D"; on success the code is
            // null, so the string is null too.
            val errString = vastErrorCode?.let { "${it.code}-${it.description}" }
            vastProcessorListener.onVastResult(isSuccess, vastResponse, errString)
        }
    }

    fun processVast(vastxml: String, vastProcessorListener: VastProcessorListener) {
        // Returns at once; the result arrives later through the listener.
        scope.launch {
            try {
                val vastResponse = VastParser().parseVastXml(vastxml)
                vastResponse.selectBestMediaFile()
                // Any code other than NO_ERROR set during parsing ends the request with that same
                // code.
                if (vastResponse.errorCode != ErrorCode.NO_ERROR) {
                    LogConfig.logger.logWithThrowable(TAG, "Processing VAST XML to build a video descriptor failed")
                    deliverResult(false, null, vastResponse.errorCode, vastProcessorListener)
                    return@launch
                }
                val mediaFiles = vastResponse.mediaFiles
                // Parsing can succeed yet leave the media file list null or empty.
                if (mediaFiles == null || mediaFiles.isEmpty()) {
                    LogConfig.logger.logWithThrowable(TAG, "File not found. Unable to find Linear/MediaFile from URI")
                    deliverResult(false, null, ErrorCode.LINEAR_MEDIA_FILE_NOT_FOUND, vastProcessorListener)
                    return@launch
                }
                // A null or empty URL is a failure, reported as a media file not found.
                vastResponse.getMediaUrl()?.takeIf { it.isEmpty().not() }?.let {
                    deliverResult(true, vastResponse, null, vastProcessorListener)
                } ?: run {
                    LogConfig.logger.logWithThrowable(TAG, "No Media URL to download.Returning..")
                    deliverResult(false, null, ErrorCode.LINEAR_MEDIA_FILE_NOT_FOUND, vastProcessorListener)
                }
            } catch (e: JSONException) {
                LogConfig.logger.logWithThrowable(TAG, "Error while vast parsing ${e.message}")
                // JSON errors raised during parsing are reported as schema validation errors.
                deliverResult(false, null, ErrorCode.SCHEMA_VALIDATION_ERROR, vastProcessorListener)
            } catch (e: VastException) {
                LogConfig.logger.logWithThrowable(TAG, "Error while vast parsing ${e.message}")
                // The exception's own error code is passed through unchanged.
                deliverResult(false, null, e.vastErrorCode, vastProcessorListener)
            }
        }
    }

    companion object {
        private val TAG: String = VastProcessor::class.java.simpleName
    }
}
