/*
 * Reads text files from the app's assets and holds two JSON configuration objects as process-wide
 * state in a singleton. The getters and setters only swap references, so a getter returns null
 * until its matching setter has run, and nothing here parses or persists the objects.
 */
package ai.bellalin.core

import android.content.Context
import android.content.res.AssetManager
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

object AssetConfigStore {

    private val TAG = AssetConfigStore::class.java.simpleName
    private var primaryConfig : JSONObject? = null
    private var secondaryConfig : JSONObject? = null



    /**
     * Appends the asset line by line with no separator, so line breaks are lost; on any exception
     * it logs and returns whatever was read so far, possibly an empty string.
     */
    fun readAssetFile(fileName: String, context: Context): String {
        val assetManager : AssetManager = context.assets
        val sb  = StringBuilder()
        try {
            val ims: InputStream = assetManager.open(fileName)
            val content: InputStreamReader = InputStreamReader(ims)
            val reader: BufferedReader = BufferedReader(content)
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            content.close()
            reader.close()
        } catch(e: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Exception in getting the file  $fileName from assets")
        }
        return sb.toString();
    }

    fun getSecondaryConfig(): JSONObject? {
        return secondaryConfig
    }

    fun getPrimaryConfig(): JSONObject? {
        return primaryConfig
    }

    fun setSecondaryConfig(secConfig: JSONObject?) {
        secondaryConfig = secConfig
    }

    fun setPrimaryConfig(primConfig: JSONObject?) {
        primaryConfig = primConfig
    }

}
