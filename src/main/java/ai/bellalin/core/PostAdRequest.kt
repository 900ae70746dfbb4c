/*
 * Turns an ad request into a POST network request whose JSON body is the ad request's own
 * serialization, with the given URL, timeout and headers.
 */
package ai.bellalin.core

import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.NetworkRequest.HttpMethod

internal class PostAdRequest(adRequest: AdRequest, url: String, networkTimeOut: Int, headers : MutableMap<String,String>) :
    NetworkRequest(
        requestType = HttpMethod.POST, url = url, jsonParams = adRequest.toJson(),connectionTimeout = networkTimeOut, headers = headers
    )
