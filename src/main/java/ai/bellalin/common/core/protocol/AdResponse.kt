/*
 * Base response type, carrying only the request id.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
open class AdResponse {
    /**
     * Stays null until a response sets it.
     */
    var requestId: String? = null
}
