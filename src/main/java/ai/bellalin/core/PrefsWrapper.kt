/*
 * Wraps a named KeyValueStore with typed getters and a write that also records the wall-clock time
 * under PrefKeys.LAST_TS_KEY. getLastTimestamp reads that value back and gives 0 if
 * putWithTimestamp was never used.
 */
package ai.bellalin.core

import android.content.Context

class PrefsWrapper(context: Context, prefKey: String) {
    private var prefs: KeyValueStore = KeyValueStore.getInstance(context, prefKey)

    fun getBoolean(key: String): Boolean? {
        // An absent key gives null, so callers can tell it apart from a stored false.
        return if (prefs.contains(key)) {
            prefs.getValue(key, true) as Boolean
        } else {
            null
        }
    }

    fun getLastTimestamp() =
        (prefs.getValue(PrefKeys.LAST_TS_KEY, 0L) as Long)

    fun contains(key: String) = prefs.contains(key)
    fun remove(key: String) = prefs.remove(key)
    fun clear() = prefs.clear()
    fun getString(key: String) = prefs.getValue(key, "") as String
    fun put(key: String, value: Any) = prefs.put(key, value)

    fun putWithTimestamp(key: String, value: Any) {
        put(key, value)
        put(PrefKeys.LAST_TS_KEY, System.currentTimeMillis())
    }
}
