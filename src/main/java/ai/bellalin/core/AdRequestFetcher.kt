/*
 * Template for fetching one ad: subclasses supply the endpoint, the JSON parser and the validity
 * check. fetchAd sends the request, then applies the parser and the check in that order. Failures
 * detected here leave fetchAd as an AdRequestException that carries a status.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import android.util.Log
import org.json.JSONObject

abstract class AdRequestFetcher {
    companion object {
        private val TAG = AdRequestFetcher::class.java.simpleName
    }

    @Throws(AdRequestException::class)
    open suspend fun fetchAd(
        adRequest: AdRequest,
        adNetworkTimeOut: Int
    ): AdResponse {
        // The timeout is passed through unchanged, and the gzip Accept-Encoding header is added to
        // every request.
        val postAdRequest =
            PostAdRequest(adRequest, requestUrl, adNetworkTimeOut, mutableMapOf("Accept-Encoding" to "gzip"))
        val requestExecutor = AdRequestExecutor(postAdRequest)
        val adRequestResult = requestExecutor.fetch()
        // A null errorInfo marks a completed network call. Otherwise the status recorded in the
        // result is thrown without the body being read.
        if(adRequestResult.errorInfo ==null) {
            try {
                // A malformed body makes the JSONObject constructor throw, and the catch below
                // turns that into InternalError.
                val responseObject = JSONObject(adRequestResult.response.getBodyText())
                val adResponse = parseResponse(responseObject)
                if (adResponse == null || !isValidResponse(adResponse)) {
                    LogConfig.logger.logWithThrowable(TAG, "Error in Ad parsing")
                    throw AdRequestException(adRequestResult.requestStatus)
                }
                LogConfig.logger.logWithThrowable(TAG, "Ad Parsed Successfully")
                return adResponse
            } catch (e: Exception) {
                LogConfig.logger.logWithThrowable(TAG, "Exception occured while parsing Ad", e)
                throw AdRequestException(BellalinAdRequestStatus.InternalError)
            }
        }
        else
        {
            Log.d(TAG, "Error in network ${adRequestResult.errorInfo!!.url}")
            throw AdRequestException(adRequestResult.requestStatus)
        }
    }


    abstract fun parseResponse(jsonResponse: JSONObject): AdResponse?


    abstract fun isValidResponse(adResponse: AdResponse): Boolean

    abstract val requestUrl: String
}
