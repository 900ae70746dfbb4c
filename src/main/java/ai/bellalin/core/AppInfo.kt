/*
 * Reads the host app's package name, label and version through PackageManager into public mutable
 * fields. It also works out once, while the object is being initialized, whether cleartext network
 * traffic is allowed. The name and version fields stay null until loadAppInfo runs with a context,
 * and getCleartextStateCode turns the fixed cleartext state into its numeric code.
 */
package ai.bellalin.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.security.NetworkSecurityPolicy

/**
 * This class handles all the App Information Logic.
 */
object AppInfo {
    var appName: String? = null
    var appVersion: String? = null
    var appPackageName: String? = null
    val cleartextState: CleartextState = determineCleartextState()
    val TAG = AppInfo::class.java.simpleName

    fun loadAppInfo(context: Context) {
        try {
            val packageManager = context.packageManager
            val applicationInfo: ApplicationInfo =
                packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Package name and label are stored before the version lookup, so if getPackageInfo
            // throws they keep their new values while appVersion stays as it was.
            this.appPackageName = applicationInfo.packageName
            this.appName = applicationInfo.loadLabel(packageManager).toString()
            val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            var appVersion = packageInfo?.let {
                // An empty or null versionName falls back to the version code, e.g. versionName ""
                // with longVersionCode 42 gives "42"; below API 28 the int versionCode is used
                // instead.
                it.versionName.takeIf { name -> !name.isNullOrEmpty() } ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) "${it.versionCode}" else "${it.longVersionCode}"
            }
            if (!appVersion.isNullOrEmpty()) {
                this.appVersion = appVersion
            }
        } catch (t: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Failed to fetch app info completely", t)
        }
    }

    //System property for determining clear text traffic support
    private fun determineCleartextState(): CleartextState {
        // Added for all pre M version to be considered positive
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return CleartextState.STATE_PERMITTED
        }
        // For M+, ask the NetworkSecurityPolicy instance
        try {
            return if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) {
                CleartextState.STATE_PERMITTED
            } else {
                CleartextState.STATE_NOT_PERMITTED
            }
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Exception while isClearTextTrafficPermitted", e)
        }
        // Reached only when the policy query throws.
        return CleartextState.STATE_UNKNOWN
    }

    @SuppressLint("NewApi")
    enum class CleartextState(var value: Int) {
        STATE_PERMITTED(0),  // Indicates the app trusts cleartext traffic
        STATE_NOT_PERMITTED(1),  // Indicates the app doesn't trust cleartext traffic
        STATE_UNKNOWN(2);
    }

    fun getCleartextStateCode(): Int {
        return cleartextState.value
    }
}
