/*
 * Holds the values the whole SDK shares: the application context, the app id, the foreground flag
 * and a cached user agent. It also wraps a private SharedPreferences file that stores the SDK
 * version and store keys, the cache folder, and helpers for lifecycle callbacks and activity
 * starts. setContext() must run before the getters can return anything but null or fallbacks.
 */
package ai.bellalin.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.webkit.WebSettings
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The application context, app id and the SDK's own stored values, shared by every part of the
 * SDK.
 */
object AppContextHolder {
    private const val PREFS_NAME = "ai.bellalin.sdk"
    private const val SDK_VERSION_KEY = "sdk_version"
    private const val STORE_KEYS_KEY = "store_keys"
    private const val CACHE_DIRECTORY = "bellalin"

    @Volatile
    private var context: Context? = null

    @Volatile
    private var appId: String? = null

    private var userAgent: String? = null
    /**
     * Starts as true, so the app counts as in the foreground until something sets it otherwise.
     */
    private val appInForeground = AtomicBoolean(true)

    fun setContext(context: Context?) {
        // Stores the application context, so no activity is held. The given context is used only
        // if it has no application context.
        this.context = context?.applicationContext ?: context
    }

    fun getContext(): Context? = context

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun getAppId(): String? = appId

    fun getAppInForeground(): AtomicBoolean = appInForeground

    /**
     * The WebView's user agent, read once; the JVM's http.agent when no WebView can give it.
     */
    fun getUserAgent(): String {
        // The first result, even an empty string, is cached and returned on every later call.
        userAgent?.let { return it }
        val agent = try {
            context?.let { WebSettings.getDefaultUserAgent(it) }
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable("AppContextHolder", "User agent is not available", e)
            null
        } ?: System.getProperty("http.agent") ?: ""
        userAgent = agent
        return agent
    }

    /**
     * The folder is not created by this call.
     */
    fun cacheDir(context: Context): File = File(context.cacheDir, CACHE_DIRECTORY)

    /**
     * Empties the directory, keeping the files named in keep.
     */
    fun prepareDirectory(directory: File, keep: Collection<String>?) {
        // listFiles() is null when the path is missing or not a directory, and then nothing is
        // deleted. A null keep deletes every entry.
        directory.listFiles()?.forEach {
            if (keep?.contains(it.name) != true) it.deleteRecursively()
        }
    }

    fun storeSdkVersion(context: Context, version: String) {
        prefs(context).edit().putString(SDK_VERSION_KEY, version).apply()
    }

    fun getStoredSdkVersion(context: Context): String? = prefs(context).getString(SDK_VERSION_KEY, null)

    /**
     * Keeps the names of the stores the SDK has cleared.
     */
    fun saveStoreKeys(context: Context, storeKeys: Collection<String>) {
        // toSet() stores a snapshot, so later changes to the caller's collection are not written.
        prefs(context).edit().putStringSet(STORE_KEYS_KEY, storeKeys.toSet()).apply()
    }

    fun register(context: Context, callbacks: Application.ActivityLifecycleCallbacks) {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Starts the activity; a context that is not an Activity starts it in a new task.
     */
    fun startActivity(context: Context, intent: Intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Every stored value lives in one private preferences file.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
