/*
 * Binds to the Custom Tabs service of the package picked by ChromePackageResolver and launches
 * tabs against that package. bind stores a connection, and the service callback later stores the
 * client. newSession uses that client to open a session. The session's navigation events go to one
 * companion-level callback, which forwards them to whichever CustomTabsConnectionCallback any
 * instance set last. Connect and disconnect events go to the instance's own callback. unbind
 * undoes bind and reset undoes setCallback.
 */
package ai.bellalin.rendering

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import ai.bellalin.core.LogConfig
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Companion fields are process-wide, so the last setCallback affects every instance.
 */
internal class CustomTabsConnector {

    companion object {
        private var sharedConnection: CustomTabsServiceConnection? = null
        private var sharedClient: CustomTabsClient? = null
        private val TAG: String = CustomTabsConnector::class.java.simpleName
        private var sharedCallback: CustomTabsConnectionCallback? = null

        /**
         * Every session from every instance uses this callback. It logs each event and relays it
         * to sharedCallback, so an instance only gets navigation events while its callback is the
         * latest one set.
         */
        private var navigationCallback: CustomTabsCallback? =
            object : CustomTabsCallback() {
                override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                    super.onNavigationEvent(navigationEvent, extras)
                    LogConfig.logger.logWithThrowable(
                        TAG,
                        "onNavigationEvent $navigationEvent"
                    )
                    sharedCallback?.onNavigationEvent(navigationEvent, extras)
                }
            }
    }

    private var connection: CustomTabsServiceConnection? = null
    private var client: CustomTabsClient? = null

    private var callback: CustomTabsConnectionCallback? = null

    fun reset() {
        // The shared callback is cleared only while it is this connector's.
        if (sharedCallback === callback) sharedCallback = null
        callback = null
    }

    fun newSession(): CustomTabsSession? {
        // Returns null until the service has connected, and again after unbind or a disconnect.
        // CustomTabsIntent.Builder accepts that null.
        return client?.newSession(navigationCallback)
    }

    /**
     * Does nothing if bind never created a connection, for example because no Custom Tabs package
     * was found. Clearing client lets a later bind start over.
     */
    fun unbind(context: Context) {
        if (connection != null) {
            context.unbindService(connection!!)
            client = null
            connection = null
        }
    }

    fun setCallback(connectionCallback: CustomTabsConnectionCallback?) {
        callback = connectionCallback
        // navigation events arrive through the shared session callback
        sharedCallback = connectionCallback
    }

    fun bind(context: Context?) {
        if (client == null && context != null) {
            val packageName: String =
                ChromePackageResolver.getCustomTabsPackage(context) ?: return
            connection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    name: ComponentName,
                    client: CustomTabsClient
                ) {
                    // The qualified name is needed because the parameter named client shadows the
                    // field.
                    this@CustomTabsConnector.client = client
                    callback?.onConnected()
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    client = null
                    callback?.onDisconnected()
                }

                override fun onBindingDied(name: ComponentName?) {
                    client = null
                    callback?.onDisconnected()
                }
            }
            CustomTabsClient.bindCustomTabsService(
                context,
                packageName,
                connection!!
            )
        }
    }

    /**
     * The inner throw for a missing package is caught by the same catch. So that case, and any
     * failure from launchUrl, reach the caller as CustomTabsException("launch CCT"). setFlags
     * replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK, which lets a
     * non-Activity context start the tab.
     */
    @Throws(CustomTabsException::class)
    fun launch(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri) {
        val customTabsPackage = ChromePackageResolver.getCustomTabsPackage(
            context
        )
        try {
            if (customTabsPackage != null) {
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                customTabsIntent.intent.setPackage(customTabsPackage)
                customTabsIntent.launchUrl(context, uri)
            } else {
                throw CustomTabsException("get packageName")
            }
        } catch (ex: Exception) {
            throw CustomTabsException("launch CCT")
        }
    }
}
