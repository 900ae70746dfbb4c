/*
 * Turns the publisher's string extras into a JSON object for requests.
 */
package ai.bellalin.core

import org.json.JSONObject

object ExtrasParser {
    /**
     * The publisher's extras as a JSON object; null when there are none.
     */
    fun parse(extras: Map<String, String>?): JSONObject? {
        // An empty map gives null, just as a null one does, so no empty object is sent.
        if (extras.isNullOrEmpty()) return null
        return JSONObject(extras)
    }
}
