/*
 * Describes a failed network request by code, message and URL.
 */
package ai.bellalin.core

/**
 * Why a network request failed: the error code, its message and the URL requested.
 */
class ErrorInfo(val code: ErrorCode, errorMessage: String?, val url: String? = null) {
    /**
     * Can be null, for example when the underlying exception had no message.
     */
    val message: String? = errorMessage

    enum class ErrorCode {
        BAD_REQUEST,
        NETWORK_UNAVAILABLE_ERROR,
        HTTP_INTERNAL_SERVER_ERROR,
        HTTP_NOT_IMPLEMENTED,
        HTTP_BAD_GATEWAY,
        HTTP_SERVER_NOT_AVAILABLE,
        HTTP_GATEWAY_TIMEOUT,
        HTTP_VERSION_NOT_SUPPORTED,
        /**
         * Used for 2xx replies other than 200, which carry nothing to serve.
         */
        GENERIC_HTTP_2XX,
        UNKNOWN_ERROR
    }
}
