/*
 * Pairs a posted ad request with its HTTP response and, on construction, turns the response's
 * error code into a request status; for the listed server error codes, the status keeps the
 * error's message.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.ErrorInfo.ErrorCode

internal class AdRequestResult(
    var request: PostAdRequest,
    var response: HttpResponse
) {
    /**
     * Left unset when the response has no error, so reading it then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestStatus: BellalinAdRequestStatus

    init {
        resolveStatus()
    }

    val errorInfo: ErrorInfo?
        get() = response.error

    // only sets the status when the response carries an error
    fun resolveStatus() {
        if (response.hasError()) {
            // For example, an error with code HTTP_BAD_GATEWAY yields ServerError holding that
            // error's message, and any code not listed falls to InternalError.
            requestStatus = when (response.error!!.code) {
                ErrorCode.BAD_REQUEST -> BellalinAdRequestStatus.RequestInvalid
                ErrorCode.NETWORK_UNAVAILABLE_ERROR -> BellalinAdRequestStatus.NetworkUnreachable
                ErrorCode.HTTP_INTERNAL_SERVER_ERROR,
                ErrorCode.HTTP_NOT_IMPLEMENTED,
                ErrorCode.HTTP_BAD_GATEWAY,
                ErrorCode.HTTP_SERVER_NOT_AVAILABLE,
                ErrorCode.HTTP_VERSION_NOT_SUPPORTED -> BellalinAdRequestStatus.ServerError(
                    response.error!!.message
                )

                ErrorCode.HTTP_GATEWAY_TIMEOUT -> BellalinAdRequestStatus.FetchTimeout
                ErrorCode.GENERIC_HTTP_2XX -> BellalinAdRequestStatus.NoFill
                else -> BellalinAdRequestStatus.InternalError
            }
        }
    }
}
