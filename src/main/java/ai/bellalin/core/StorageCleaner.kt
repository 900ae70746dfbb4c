/*
 * Wipes the SDK's named preference stores and its cache folder on request.
 */
package ai.bellalin.core

import android.content.Context

object StorageCleaner {
    /**
     * Clears each named store and the SDK's cache folder, and returns the names of the stores it
     * cleared.
     */
    fun clearAll(context: Context, keys: List<String>): List<String> {
        // apply writes each clear in the background, and the list returned is the input list
        // itself.
        keys.forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply() }
        AppContextHolder.prepareDirectory(AppContextHolder.cacheDir(context), null)
        return keys
    }
}
