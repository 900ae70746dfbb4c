/*
 * Receives connection changes and forwarded navigation events from CustomTabsConnector.
 */
package ai.bellalin.rendering

import android.os.Bundle

internal interface CustomTabsConnectionCallback {
    fun onConnected()
    fun onDisconnected()
    fun onNavigationEvent(navigationEvent: Int, extras: Bundle?)
}
