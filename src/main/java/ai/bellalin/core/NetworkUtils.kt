/*
 * Answers whether the device is online, counting it as online whenever connectivity can't be
 * queried.
 */
package ai.bellalin.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * True when the device has a connected network. Without ACCESS_NETWORK_STATE the state can't be
     * read, and the device counts as online.
     */
    fun isOnline(context: Context): Boolean {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) return true
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return true
        // No active network gives null here, and so false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
