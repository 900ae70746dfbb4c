/*
 * Stores one session id, readable anywhere and written only through setSessionId.
 */
package ai.bellalin.core

/**
 * The session id of the current primary initialisation, sent with every ad request.
 */
object SessionInfo {
    @Volatile
    var sessionId: String? = null
        private set

    fun setSessionId(id: String) {
        sessionId = id
    }
}
