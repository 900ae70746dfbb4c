package ai.bellalin.core

import org.json.JSONException
import org.json.JSONObject

/**
 * This class is used to make a network request.
 */
open class NetworkRequest(
    var requestType: HttpMethod,
    var url: String,
    var params: Map<String, String>? = null,
    var jsonParams: JSONObject? = null,
    var contentType: String = NetworkRequest.ContentType.APPLICATION_JSON.value,
    var readTimeout: Int = 60_000,
    var connectionTimeout: Int = 60_000,
    var redirect: Boolean = false,

    val headers: MutableMap<String, String>? = null,
    var retryCount: Int = 0,
    var retryInterval: Long = 0L
) {
    /**
     * Enumeration of supported HTTP methods.
     */
    enum class HttpMethod {
        POST,
        GET
    }

    /**
     * The value strings are compared exactly against contentType in getPostBody.
     */
    enum class ContentType(val value: String) {
        URL_ENCODED("application/x-www-form-urlencoded"),
        APPLICATION_JSON("application/json")
    }

    /**
     * Automation Tracing
     */
    private val tracingKey = "bellalin_tracing_automation_key"

    /**
     * Adds the trace header to the same map passed in at construction and returns that map; with
     * null headers nothing is added and null is returned.
     */
    fun getHeadersWithTracing(): MutableMap<String, String>? {
        ParamsEncoder.prepare(headers)
        headers?.put("x-bellalin-serving-enable-trace", "true")

        return headers
    }

    /**
     * Encode the parameters and return the URL string
     */
    fun buildQueryString(): String? {
        ParamsEncoder.prepare(params)
        LogConfig.logger.logWithThrowable(TAG, "Request params: " + params)
        // Null params give a null query string, which getPostBody returns as no body and
        // getFullUrl treats as nothing to append.
        return params?.let {
            return ParamsEncoder.encode(it, "&")
        }
    }

    /**
     * Returns the postBody that needs to be sent in the HTTP request based on the contentType.
     * Will not be relevant incase of GET method.
     */
    fun getPostBody(): String? {
        var postBody: String? = null
        // Exact string match, so a content type with extra parts, such as a charset suffix, falls
        // to the else branch and sends no body.
        when (this.contentType) {
            NetworkRequest.ContentType.URL_ENCODED.value -> {
                postBody = buildQueryString()
            }

            NetworkRequest.ContentType.APPLICATION_JSON.value -> {
                try {
                    this.jsonParams?.let {
                        postBody = this.jsonParams.toString()
                    }
                } catch (ex: JSONException) {
                    LogConfig.logger.logWithThrowable(
                        TAG,
                        "Invalid format of postBody received. Hence no payload will be sent"
                    )
                }
            }

            else -> {}
        }
        return postBody
    }

    /**
     * Returns the complete URL by concatenating the query string to the base URL.
     * @return The complete URL as a string.
     */
    fun getFullUrl(): String {
        var url = this.url
        val queryString = buildQueryString()

        // Concatenate query string to the URL
        if (queryString != null && queryString.trim().isNotEmpty()) {
            // Check if URL already contains a '?' which suggests existing query params
            url += if (!url.contains("?")) {
                "?"
            } else {
                ""
            }
            // Check if the URL ends with a '&' or '?' to avoid duplicate characters
            url += if (url.endsWith("&") || url.endsWith("?")) {
                ""
            } else {
                "&"
            }
            url += queryString
        }

        return url
    }

    companion object {
        val TAG: String = NetworkRequest::class.java.simpleName
    }
}
