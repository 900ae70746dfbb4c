package ai.bellalin.prime

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.KeyValueStore

internal class AnalyticsStore {

    private val storeName = "analytics"
    private val storage: KeyValueStore

    private val sidKey = "sid"
    private val adAttemptTsKey = "adAttempt_ts"
    private val appBgTsKey = "appBg_ts"

    init {
        // Throws NullPointerException if the app context is not set before construction.
        storage = KeyValueStore.getInstance(
            AppContextHolder.getContext()!!,
            storeName
        )
    }

    fun clear() {
        storage.clear()
    }

    fun setSid(sid: String) {
        storage.put(sidKey, sid)
    }

    fun getSid(): String {
        return storage.getValue(sidKey, "") as String
    }

    fun setAdAttemptTs(timeStamp: Long) {
        storage.put(adAttemptTsKey, timeStamp)
    }

    fun getAdAttemptTs(): Long {
        // Long.MIN_VALUE means never recorded; check for it before subtracting, or the difference
        // overflows.
        return storage.getValue(adAttemptTsKey, Long.MIN_VALUE) as Long
    }

    fun setAppBgTs(timeStamp: Long) {
        storage.put(appBgTsKey, timeStamp)
    }

    fun getAppBgTs(): Long {
        return storage.getValue(appBgTsKey, Long.MIN_VALUE) as Long
    }

    /**
     * Event names share the key space with "sid" and the timestamp keys.
     */
    fun setEventStatus(event: String, status: Boolean) {
        storage.put(event, status)
    }

    fun getEventStatus(event: String): Boolean {
        return storage.getValue(event, false) as Boolean
    }
}
