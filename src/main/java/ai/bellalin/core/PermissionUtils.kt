/*
 * Helpers for Android version and permission checks. isAtLeastSdk compares the running API level
 * with a given one. hasPermission reports whether the caller or this app holds a permission, and
 * answers false if the check throws.
 */
package ai.bellalin.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PermissionUtils {
    private val TAG = PermissionUtils::class.java.simpleName

    fun isAtLeastSdk(versionCode: Int): Boolean = Build.VERSION.SDK_INT >= versionCode

    fun hasPermission(context: Context, permission: String): Boolean {
        return try {
            context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } catch (ex: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "Exception occurred while checking for permission $permission",
                ex
            )
            false
        }
    }
}
