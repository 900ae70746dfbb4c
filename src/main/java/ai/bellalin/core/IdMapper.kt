/*
 * Builds a JSON string of hashed device ids. build gets the context from AppContextHolder, reads
 * the Android id, hashes it with each algorithm the config turns on, and returns the object's
 * string form. A null config, a missing context or an empty Android id gives "{}".
 */
package ai.bellalin.core

import ai.bellalin.common.configs.RootConfig
import android.annotation.SuppressLint
import android.provider.Settings
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The device ids that the root config allows, as a JSON string: o1 (SHA-1 of the Android id) and
 * um5 (MD5 of the Android id). No advertising id (gpid) is available to the SDK without Play
 * services, so none is sent.
 */
class IdMapper(private val idParams: RootConfig.IdParams?) {

    @SuppressLint("HardwareIds")
    fun build(): String {
        val ids = JSONObject()
        val androidId = AppContextHolder.getContext()?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }
        if (idParams != null && !androidId.isNullOrEmpty()) {
            if (idParams.o1) ids.put("o1", hash("SHA-1", androidId))
            if (idParams.um5) ids.put("um5", hash("MD5", androidId))
        }
        return ids.toString()
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so SHA-1 gives 40 characters and MD5
     * gives 32; the input string is encoded as UTF-8.
     */
    private fun hash(algorithm: String, value: String): String {
        return MessageDigest.getInstance(algorithm).digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
