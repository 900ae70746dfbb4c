/*
 * Sends a GET request to a VAST media file's URL and uses the Content-Length response header to
 * set that file's sizeInMb. fetchHeader is a suspend call that runs the request once. It passes
 * error responses and thrown exceptions alike to onHeaderFailure, which only logs them, and passes
 * good responses to onHeaderSuccess. The media file is held through a weak reference, so a file
 * that has already been collected is not updated.
 */
package ai.bellalin.rendering

import ai.bellalin.core.ErrorInfo
import ai.bellalin.core.HttpClient
import ai.bellalin.core.HttpResponse
import ai.bellalin.core.LogConfig
import ai.bellalin.core.NetworkRequest
import android.os.SystemClock
import java.lang.ref.WeakReference

/**
 * headerTimeout serves as both the connect and the read timeout.
 */
internal class VastMediaHeaderLoader(
    vastMediaFile: MediaFile,
    headerTimeout: Int
) {
    /**
     * Built once at construction; a null media URL becomes an empty string.
     */
    private var request = NetworkRequest(
        NetworkRequest.HttpMethod.GET,
        vastMediaFile.url ?: "",
        null,
        null,
        readTimeout = headerTimeout,
        connectionTimeout = headerTimeout
    )

    private val vastMediaFileRef = WeakReference(vastMediaFile)
    private var requestStartTime = 0L

    suspend fun fetchHeader(){
        requestStartTime = SystemClock.elapsedRealtime()

        try {
            val response = HttpClient(request).execute()

            if (response.hasError()) {
                onHeaderFailure(response)
            } else {
                onHeaderSuccess(response)
            }
        } catch (exception: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG, "Network request failed with unexpected error: ${exception.message}"
            )

            // A thrown exception is wrapped into an UNKNOWN_ERROR response, so it takes the same
            // path as an error response.
            val errorInfo = ErrorInfo(
                code = ErrorInfo.ErrorCode.UNKNOWN_ERROR,
                errorMessage = "Network request failed with unknown error",
            )
            val response = HttpResponse().apply{
                error = errorInfo
            }
            onHeaderFailure(response)
        }
    }

    fun onHeaderSuccess(response: HttpResponse) {
        try {
            if (vastMediaFileRef.get() != null) {
                // Uses the first Content-Length value. A missing header, non-numeric text, or a
                // value above Int.MAX_VALUE (files of 2 GiB or more) gives 0.
                val contentLength: Int = response.headers?.get("Content-Length")?.firstOrNull()?.toIntOrNull() ?: 0
                // Zero or negative leaves sizeInMb unchanged; e.g. 2097152 becomes 2.0.
                if (contentLength > 0) {
                    // convert content length from bytes to MBs
                    val contentLengthInMb = contentLength * 1.0 / (1024.0 * 1024.0)
                    // The reference is read a second time here. If it was cleared after the check,
                    // the !! throws, and the catch below logs the exception.
                    vastMediaFileRef.get()!!.sizeInMb = contentLengthInMb
                }
            }
        } catch (exception: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG, "Handling Vast Media Header Request success encountered an unexpected error: ${exception.message}"
            )
        }
    }

    fun onHeaderFailure(response: HttpResponse) {
        // Only the error's message is logged; the media file is not changed.
        val error: ErrorInfo? = response.error
        LogConfig.logger.logWithThrowable(
            TAG,
            "Vast Media Header Request fetch failed:" + error?.message
        )
    }

    companion object {
        private val TAG = VastMediaHeaderLoader::class.java.simpleName
    }
}
