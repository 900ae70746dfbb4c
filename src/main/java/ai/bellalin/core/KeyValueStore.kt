/*
 * Keeps one SharedPreferences-backed store per file key, created lazily and cached in the
 * companion map. Reads and writes pick the typed SharedPreferences call from the runtime type of
 * the value. getInstance first runs prepareColdStart, which on Android N and later creates a
 * marker file for the key when it is missing. When that happens, the store for that key is cleared
 * before it is returned. Below Android N no marker is used, and stores are never cleared this way.
 */
package ai.bellalin.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.LinkedHashSet

class KeyValueStore private constructor(context: Context, fileKey: String) {
    private val prefs: SharedPreferences

    companion object {
        const val storeName = "ai.bellalin.KeyValueStore"
        /**
         * Every full store key handed out by getStoreKey, kept in first-use order.
         */
        val keys: MutableSet<String> = LinkedHashSet()

        private val lock = Any()
        private val TAG = KeyValueStore::class.java.simpleName

        var instances: HashMap<String, KeyValueStore?> = HashMap()
        fun getInstance(context: Context, fileKey: String): KeyValueStore {
            val reset = prepareColdStart(context, fileKey)
            val key = getStoreKey(fileKey)
            var instance = instances[key]

            // Double-checked locking: the lock is only taken when no instance exists yet
            if (null == instance) {
                synchronized(lock) {
                    instance = instances[key]
                    if (null == instance) {
                        // The full store key, such as "ai.bellalin.KeyValueStore.ads", becomes the
                        // SharedPreferences file name.
                        instance = KeyValueStore(context, key)
                        instances[key] = instance
                    }
                }
            }
            // Clearing applies to a cached instance as well, not only to a newly created one.
            if (reset) {
                instance!!.clear()
            }
            return instance!!
        }

        /**
         * Returns true only when the marker file was absent on this call. The result is also true
         * if writing the marker throws, because the flag is set after the catch.
         */
        fun prepareColdStart(context: Context, fileKey: String): Boolean {
            var reset = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileUtils.getDirectory(context).mkdir()
                val coldStartFile = File(FileUtils.getDirectory(context), "${fileKey}_coldStart")
                if (!coldStartFile.exists()) {
                    var fos: OutputStream? = null
                    var out: OutputStream? = null
                    try {
                        coldStartFile.createNewFile()
                        fos = FileOutputStream(coldStartFile)
                        out = ObjectOutputStream(fos)
                        // Later calls check only whether the file exists; this class never reads
                        // the boolean written here.
                        out.writeBoolean(false)
                    } catch (ie: IOException) {
                        LogConfig.logger.logWithThrowable(TAG, "Exception in creating the file")
                    } finally {
                        StreamUtils.closeQuietly(fos)
                        StreamUtils.closeQuietly(out)
                    }
                    reset = true
                }
            }
            return reset
        }

        fun getStoreKey(fileKey: String): String {
            // keys is a set, so repeated calls for one fileKey keep a single entry. For example,
            // "ads" gives "ai.bellalin.KeyValueStore.ads".
            keys.add("$storeName.$fileKey")
            return "$storeName.$fileKey"
        }
    }

    init {
        prefs = context.getSharedPreferences(fileKey, Context.MODE_PRIVATE)
    }

    /**
     * The type of defValue picks the typed getter, so getValue("count", 0) reads an Int. A default
     * of another type, such as a Float, is logged and returned as it is. SharedPreferences throws
     * if the stored value has a different type from the default.
     */
    fun getValue(key: String, defValue: Any): Any? {
        var value: Any? = defValue
        if (defValue is Boolean) {
            value = prefs.getBoolean(key, defValue)
        } else if (defValue is Int) {
            value = prefs.getInt(key, defValue)
        } else if (defValue is Long) {
            value = prefs.getLong(key, defValue)
        } else if (defValue is String) {
            value = prefs.getString(key, defValue)
        } else {
            LogConfig.logger.logWithThrowable(TAG, "Key type is not supported by pref, returning default value")
        }
        return value
    }

    /**
     * An unsupported type is logged, and an empty edit is still applied. apply writes
     * asynchronously: the value can be read from prefs at once but reaches disk later.
     */
    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        if (value is Boolean) {
            editor.putBoolean(key, value)
        } else if (value is Long) {
            editor.putLong(key, value)
        } else if (value is Int) {
            editor.putInt(key, value)
        } else if (value is String) {
            editor.putString(key, value)
        } else {
            LogConfig.logger.logWithThrowable(TAG, "Key value store doesn't support this format")
        }
        editor.apply()
    }

    fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    /**
     * Returns false without editing when the key is absent.
     */
    fun remove(key: String): Boolean {
        if (contains(key)) {
            prefs.edit().remove(key).apply()
            return true
        }
        return false
    }

    // Removes all stored values.
    fun clear() {
        prefs.edit().clear().apply()
    }
}
