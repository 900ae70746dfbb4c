/*
 * Adapts event parameters into a NetworkRequest, passing method, URL, payloads and headers through
 * and handing over the content type as its value.
 */
package ai.bellalin.prime

import ai.bellalin.core.NetworkRequest
import ai.bellalin.core.NetworkRequest.ContentType
import ai.bellalin.core.NetworkRequest.HttpMethod
import org.json.JSONObject

/**
 * Both payloads and headers default to null, so callers may supply either payload form or none.
 */
class EventRequest(
    eventRequestType: HttpMethod,
    eventPayLoadInMap: Map<String, String>? = null,
    eventPayLoadInJSon: JSONObject? = null,
    eventContentType: ContentType,
    eventUrl: String,
    eventHeaders: MutableMap<String, String>? = null
) : NetworkRequest(
    eventRequestType,
    eventUrl,
    eventPayLoadInMap,
    eventPayLoadInJSon,
    eventContentType.value,
    headers = eventHeaders
)
