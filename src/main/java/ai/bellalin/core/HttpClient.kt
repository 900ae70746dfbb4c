/*
 * Sends one NetworkRequest over HttpURLConnection on the IO dispatcher and retries while the
 * response carries an error. Each attempt turns any failure into an ErrorInfo on the response
 * instead of throwing. Exceptions are mapped by kind, HTTP statuses by the errorCodeOf table, and
 * a gzip body is unpacked. The last attempt's response is returned whether or not it succeeded.
 */
package ai.bellalin.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Sends one NetworkRequest over HttpURLConnection, retrying a failed attempt retryCount times,
 * retryInterval ms apart.
 */
class HttpClient(private val request: NetworkRequest) {

    /**
     * The blocking connection work runs on Dispatchers.IO, so callers may suspend from the main
     * thread.
     */
    suspend fun execute(): HttpResponse = withContext(Dispatchers.IO) {
        var response = attempt()
        var retriesLeft = request.retryCount
        // The post-decrement allows at most retryCount extra attempts. With retryCount 2, the
        // checks are 2 > 0 and 1 > 0, then 0 > 0 stops, so there are up to three attempts.
        while (response.hasError() && retriesLeft-- > 0) {
            delay(request.retryInterval)
            response = attempt()
        }
        response
    }

    private fun attempt(): HttpResponse {
        val response = HttpResponse()
        val url = request.getFullUrl()
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = request.requestType.name
                connectTimeout = request.connectionTimeout
                readTimeout = request.readTimeout
                instanceFollowRedirects = request.redirect
                // Headers are applied first. For a POST, the Content-Type set below replaces any
                // Content-Type given here.
                request.headers?.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            if (request.requestType == NetworkRequest.HttpMethod.POST) {
                val body = request.getPostBody()
                connection.setRequestProperty("Content-Type", request.contentType)
                connection.doOutput = true
                // A null body is sent as an empty one.
                connection.outputStream.use { it.write((body ?: "").toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what sends the request and waits for the reply.
            response.statusCode = connection.responseCode
            response.headers = connection.headerFields
            val stream: InputStream? =
                if (response.statusCode < 400) connection.inputStream else connection.errorStream
            val body = stream?.let {
                // Decompresses only when the server declared gzip; the match ignores case.
                val input = if ("gzip".equals(connection.contentEncoding, true)) GZIPInputStream(it) else it
                input.use { s -> s.readBytes() }
            } ?: ByteArray(0)
            response.setBodyBytes(body)
            // A body is kept even when the status counts as an error, so callers can still read
            // it.
            errorCodeOf(response.statusCode)?.let {
                response.error = ErrorInfo(it, "HTTP ${response.statusCode}", url)
            }
        } catch (e: SocketTimeoutException) {
            response.error = ErrorInfo(ErrorInfo.ErrorCode.HTTP_GATEWAY_TIMEOUT, e.message, url)
        } catch (e: IOException) {
            response.error = ErrorInfo(ErrorInfo.ErrorCode.NETWORK_UNAVAILABLE_ERROR, e.message, url)
        } catch (e: Exception) {
            response.error = ErrorInfo(ErrorInfo.ErrorCode.UNKNOWN_ERROR, e.message, url)
        } finally {
            // Runs on every path, so no connection is left open after an attempt.
            connection?.disconnect()
        }
        return response
    }

    /**
     * 200 is the only success; any other 2xx means there is nothing to serve.
     */
    private fun errorCodeOf(statusCode: Int): ErrorInfo.ErrorCode? = when (statusCode) {
        // Examples: 204 gives GENERIC_HTTP_2XX, and 404 gives UNKNOWN_ERROR, as does a 302 when
        // redirects are not followed.
        200 -> null
        in 201..299 -> ErrorInfo.ErrorCode.GENERIC_HTTP_2XX
        400 -> ErrorInfo.ErrorCode.BAD_REQUEST
        500 -> ErrorInfo.ErrorCode.HTTP_INTERNAL_SERVER_ERROR
        501 -> ErrorInfo.ErrorCode.HTTP_NOT_IMPLEMENTED
        502 -> ErrorInfo.ErrorCode.HTTP_BAD_GATEWAY
        503 -> ErrorInfo.ErrorCode.HTTP_SERVER_NOT_AVAILABLE
        504 -> ErrorInfo.ErrorCode.HTTP_GATEWAY_TIMEOUT
        505 -> ErrorInfo.ErrorCode.HTTP_VERSION_NOT_SUPPORTED
        else -> ErrorInfo.ErrorCode.UNKNOWN_ERROR
    }
}
