/*
 * Chooses which installed browser package should host Custom Tabs and keeps that choice in a
 * process-wide cache. getCustomTabsPackage asks PackageManager for every activity that views a web
 * URL and keeps the packages that also export a Custom Tabs connection service. It then picks one
 * by a fixed preference order, and hasSpecializedHandler decides whether the default handler may
 * be preferred. The first non-null answer is returned for the rest of the process.
 */
package ai.bellalin.rendering

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import ai.bellalin.core.LogConfig
import androidx.browser.customtabs.CustomTabsService
import java.util.ArrayList

internal object ChromePackageResolver {

    private val TAG: String = ChromePackageResolver::class.java.simpleName
    private const val GOOGLE_URL = "http://www.google.com"

    private const val CHROME_STABLE = "com.android.chrome"
    private const val CHROME_BETA = "com.chrome.beta"
    private const val CHROME_DEV = "com.chrome.dev"
    private const val CHROME_LOCAL = "com.google.android.apps.chrome"

    /**
     * Once this is non-null, every later call returns it at once. A null result is not kept, so a
     * failure or a missing browser is retried on each call.
     */
    private var cachedPackage: String? = null

    fun getCustomTabsPackage(context: Context?): String? {
        if (context == null || cachedPackage != null) return cachedPackage
        try {
            val pm = context.packageManager
            val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_URL))
            val defaultViewActivity = pm.resolveActivity(activityIntent, 0)
            var defaultViewHandlerPackageName: String? = null
            if (defaultViewActivity != null) {
                defaultViewHandlerPackageName = defaultViewActivity.activityInfo.packageName
            }
            val allWebHandlerActivities =
                pm.queryIntentActivities(activityIntent, 0)
            val packagesSupportingCustomTabs: MutableList<String> =
                ArrayList()
            // A web handler counts only if its own package also resolves
            // ACTION_CUSTOM_TABS_CONNECTION. A package is added once for each of its matching
            // activities.
            for (webHandlerActivity in allWebHandlerActivities) {
                val serviceIntent = Intent()
                serviceIntent.action = CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
                serviceIntent.setPackage(webHandlerActivity.activityInfo.packageName)
                val resolvedService =
                    pm.resolveService(serviceIntent, 0)
                if (resolvedService != null) {
                    packagesSupportingCustomTabs.add(webHandlerActivity.activityInfo.packageName)
                }
            }
            // No candidate leaves null and a single candidate wins outright. Otherwise the default
            // handler wins if it is a candidate and hasSpecializedHandler is false, then stable,
            // beta, dev and local Chrome in that order. Example: [com.chrome.beta,
            // com.android.chrome] with no usable default gives com.android.chrome.
            if (packagesSupportingCustomTabs.isEmpty()) {
                cachedPackage = null
            } else if (packagesSupportingCustomTabs.size == 1) {
                cachedPackage = packagesSupportingCustomTabs[0]
            } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandler(
                    context,
                    activityIntent
                )
                && packagesSupportingCustomTabs.contains(
                    defaultViewHandlerPackageName
                )
            ) {
                cachedPackage = defaultViewHandlerPackageName
            } else if (packagesSupportingCustomTabs.contains(
                    CHROME_STABLE
                )
            ) {
                cachedPackage = CHROME_STABLE
            } else if (packagesSupportingCustomTabs.contains(
                    CHROME_BETA
                )
            ) {
                cachedPackage = CHROME_BETA
            } else if (packagesSupportingCustomTabs.contains(
                    CHROME_DEV
                )
            ) {
                cachedPackage = CHROME_DEV
            } else if (packagesSupportingCustomTabs.contains(
                    CHROME_LOCAL
                )
            ) {
                cachedPackage = CHROME_LOCAL
            }
        } catch (e: Exception) {
            // Any failure is logged, and the cache, still null here, is returned.
            LogConfig.logger.logWithThrowable(TAG, "Exception in getting the package name.", e)
        }
        return cachedPackage
    }

    /**
     * Returns a fixed five-entry list that ends with the four Chrome packages in the same
     * preference order as above. It never returns null despite its type.
     */
    fun getCandidatePackages(): List<String>? {
        return listOf(
            "",
            CHROME_STABLE,
            CHROME_BETA,
            CHROME_DEV,
            CHROME_LOCAL
        )
    }

    /**
     * GET_RESOLVED_FILTER fills ResolveInfo.filter. The method returns true as soon as one
     * handler's filter names at least one data authority and one data path. A RuntimeException is
     * logged and gives false.
     */
    private fun hasSpecializedHandler(context: Context, intent: Intent): Boolean {
        try {
            val pm = context.packageManager
            val handlers = pm.queryIntentActivities(
                intent,
                PackageManager.GET_RESOLVED_FILTER
            )
            if (handlers.size == 0) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter ?: continue
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0
                    || resolveInfo.activityInfo == null
                ) continue
                return true
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Runtime exception while getting specialized handlers")
        }
        return false
    }
}
