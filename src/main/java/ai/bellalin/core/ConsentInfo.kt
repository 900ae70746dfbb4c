/*
 * Holds the app's GDPR consent object for the SDK's requests.
 */
package ai.bellalin.core

import org.json.JSONObject

/**
 * The GDPR consent the app gives at initialisation or later through updateGDPRConsent.
 */
object ConsentInfo {
    @Volatile
    var consent: JSONObject? = null
        private set

    fun setConsent(consentObject: JSONObject?) {
        consent = consentObject
    }

    /**
     * A copy of the consent for a request body, so later changes to the app's object are not sent.
     */
    fun buildConsent(): JSONObject? {
        // The string round trip makes a copy that is independent of the stored object, or gives
        // null when no consent is set.
        return consent?.let { JSONObject(it.toString()) }
    }
}
