/*
 * Persists analytics state in a named key-value store taken from the app context: a session id,
 * two timestamps and one boolean flag per event name. The store is opened once, at construction,
 * and every accessor reads or writes it directly.
 */
package ai.bellalin.prime

import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.KeyValueStore

internal class AnalyticsStore {

    private val storeName = "analytics"
    private val storage: KeyValueStore

    private val sidKey = "sid"
    private val adAttemptTsKey = "adAttempt_ts"
    private val appBgTsKey = "appBg_ts"

    /**
     * Throws if the context holder returns null, so construct this only after the context is set.
     */
    init {
        storage = KeyValueStore.getInstance(
            AppContextHolder.getContext()!!,
            storeName
        )
    }

    /**
     * Wipes every key in this store, event flags included.
     */
    fun clear() {
        storage.clear()
    }

    var sid: String
        get() = storage.getValue(sidKey, "") as String
        set(sid) = storage.put(sidKey, sid)

    var adAttemptTs: Long
        get() = storage.getValue(adAttemptTsKey, Long.MIN_VALUE) as Long
        set(timeStamp) = storage.put(adAttemptTsKey, timeStamp)

    var appBgTs: Long
        get() = storage.getValue(appBgTsKey, Long.MIN_VALUE) as Long
        set(timeStamp) = storage.put(appBgTsKey, timeStamp)

    /**
     * Event names share the key space with the fixed keys, so an event named "sid" would overwrite
     * the session id.
     */
    fun setEventStatus(event: String, status: Boolean) {
        storage.put(event, status)
    }

    fun getEventStatus(event: String): Boolean {
        return storage.getValue(event, false) as Boolean
    }
}
