/*
 * Opens a URL in a Custom Tab and reports to a BrowserCallback when the tab is shown, hidden or
 * fails to open. The constructor builds a CustomTabsConnectionCallback, hands it to its own
 * CustomTabsConnector and registers itself for activity lifecycle events through AppContextHolder.
 * bindConnector has to run before openUrl so the launch can carry a session. release drops the
 * listener and the connector, after which openUrl launches nothing.
 */
package ai.bellalin.rendering

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.LogConfig
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import java.lang.ref.WeakReference

internal class CustomTabsLauncher(
    mContext: Context,
    mBrowserScreenListener: BrowserCallback
) : Application.ActivityLifecycleCallbacks {
    private val tag: String = CustomTabsLauncher::class.java.simpleName

    /**
     * The context is held weakly. Once it is collected, bind, unbind and launch are skipped
     * silently.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(mContext)
    private var connector: CustomTabsConnector? = CustomTabsConnector()
    private var listener: BrowserCallback? = mBrowserScreenListener

    private var callback: CustomTabsConnectionCallback? = null
    private var currentUrl: String? = null

    fun openUrl(urlToLoad: String) {
        // Kept so the failure callback can report the URL that was asked for.
        currentUrl = urlToLoad
        val uri = Uri.parse(urlToLoad)
        openInCustomTab(uri)
    }

    fun release() {
        callback = null
        listener = null
        unbindConnector()
        // reset clears the companion-level callback shared by every connector instance only while
        // it is this connector's.
        connector?.reset()
        connector = null
    }

    fun bindConnector() {
        contextRef?.get()?.let { connector?.bind(it) }
    }

    private fun unbindConnector() {
        contextRef?.get()?.let { connector?.unbind(it) }
    }

    private fun registerLifecycle(context: Context) {
        AppContextHolder.register(context, this)
    }

    private fun openInCustomTab(uri: Uri) {
        // newSession is null until the connector's service connects. Without a session the tab
        // still opens, but TAB_SHOWN and TAB_HIDDEN never reach callback.
        val intentBuilder = CustomTabsIntent.Builder(connector?.newSession()).apply {
            enableUrlBarHiding()
        }
        try {
            contextRef?.get()?.let {
                connector?.launch(it, intentBuilder.build(), uri)
            }
        } catch (ex: CustomTabsException) {
            currentUrl?.let {
                listener?.onScreenDisplayAttemptFailed(it)
            }
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(tag, "Unknown exception while trying to open in cct")
        }
    }

    init {
        callback = object : CustomTabsConnectionCallback {
            override fun onConnected() {
                LogConfig.logger.logWithThrowable("CustomTabsHelper", "CustomTabsConnected")
            }

            override fun onDisconnected() {
                LogConfig.logger.logWithThrowable("CustomTabsHelper", "CustomTabsDisconnected")
            }

            // Only TAB_SHOWN and TAB_HIDDEN become listener calls, and other events are ignored.
            // After release the listener is null, so nothing is reported.
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                when (navigationEvent) {
                    CustomTabsCallback.TAB_SHOWN -> {
                        listener?.onBrowserScreenDisplayed()
                    }
                    CustomTabsCallback.TAB_HIDDEN -> {
                        listener?.onBrowserScreenDismissed()
                    }
                }
            }
        }
        // Setting the callback also makes it the process-wide navigation callback, replacing that
        // of any other launcher.
        callback?.let { connector?.setCallback(it) }
        registerLifecycle(mContext)
    }

    /**
     * Activity life cycle callbacks
     */
    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // The launcher stops listening after the first activity destruction it sees, whichever
        // activity that is.
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStopped(activity: Activity) {
    }
}
