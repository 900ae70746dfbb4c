/*
 * A request waiting to be sent again, plus its retry count, interval and timeout in milliseconds.
 */
package ai.bellalin.prime

import java.util.UUID

/**
 * Each instance that takes the default eventId gets a fresh random UUID, so two such events never
 * compare equal.
 */
internal class PendingEvent(
    val eventId: String? = UUID.randomUUID().toString(),
    var url: String = "",
    var lastAttemptedTime:Long = 0,
    var retryCount: Int = 1,
    var retryInterval: Long = 15000L, // 15 seconds by default
    var retryTimeOut: Long = 30000L, // 30 seconds by default
    var request: EventRequest
){
    /**
     * Equality uses only eventId and url. The request and retry fields are ignored, so updating
     * the retry state keeps the event equal to itself.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PendingEvent

        if (eventId != other.eventId) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventId?.hashCode() ?: 0
        result = 31 * result + url.hashCode()
        return result
    }

}
