/*
 * Device facts read for ad requests. Most values are read live from Build or the app context on
 * each access. lmt is the one value cached, and only init sets it. Values that need a context fall
 * back to defaults when AppContextHolder has none: locale is null, screenWidth is 0, screenDensity
 * is 2.0f and networkType is -1.
 */
package ai.bellalin.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceInfo {

    /**
     * 1 when the user limits ad tracking, else 0; read by init.
     */
    @Volatile
    var lmt: Int = 0
        private set

    /**
     * Reads the device's limit-ad-tracking setting.
     */
    fun init() {
        // With no context, init returns and lmt keeps its previous value, which is 0 before any
        // successful init.
        val context = AppContextHolder.getContext() ?: return
        // A missing setting reads as 0, meaning tracking is not limited.
        lmt = Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking", 0)
    }

    val model: String
        get() = Build.MODEL

    val hardware: String
        get() = Build.HARDWARE

    val manufacturer: String
        get() = Build.MANUFACTURER

    val osName: String
        get() = "Android"

    val osVersion: String
        get() = Build.VERSION.RELEASE

    val locale: Locale?
        get() {
            val context =
                AppContextHolder.getContext() ?: return null

            // On API 24 and above the first entry of the locales list is used, and older releases
            // read the single locale field.
            val isAboveApiLevel24: Boolean =
                PermissionUtils.isAtLeastSdk(Build.VERSION_CODES.N)

            return if (isAboveApiLevel24) context.resources.configuration.locales[0]
            else context.resources.configuration.locale
        }

    val screenWidth: Int
        get() = AppContextHolder.getContext()?.resources?.displayMetrics?.widthPixels ?: 0

    /**
     * The fallback is 2.0f rather than 1.0f, so pixel sizes computed with no context assume a
     * density of 2.
     */
    val screenDensity: Float
        get() = AppContextHolder.getContext()?.resources?.displayMetrics?.density ?: 2.0f

    /**
     * isEnabled is always true; it reads no setting or state.
     */
    val isEnabled: Boolean
        get() = true

    /**
     * Callers get only the code, not the enum. Codes skip 1, so for example LTE maps to G4, which
     * reports 4.
     */
    enum class NetworkType private constructor(var code: Int) {
        UNKNOWN(-1), WIFI(0), G2(2),
        G3(3), G4(4), G5(5);
    }

    val networkType: Int
        get() {
            var type = NetworkType.UNKNOWN
            val context = AppContextHolder.getContext() ?: return type.code
            // Without ACCESS_NETWORK_STATE, the connection checks are skipped and the result is
            // -1.
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                val connectionManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                        ?: return type.code
                // Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile reports
                // 0.
                var info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (info != null && info.isConnected) {
                    type = NetworkType.WIFI
                    return type.code
                }
                info = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                if (info != null && info.isConnected) {
                    // The mobile subtype picks the generation: EDGE gives 2, HSPA gives 3, LTE
                    // gives 4 and NR gives 5. Any subtype not listed gives -1.
                    when (info.subtype) {
                        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN -> return NetworkType.G2.code

                        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> return NetworkType.G3.code

                        TelephonyManager.NETWORK_TYPE_LTE -> return NetworkType.G4.code

                        TelephonyManager.NETWORK_TYPE_NR -> return NetworkType.G5.code

                        else -> return NetworkType.UNKNOWN.code
                    }
                }
            }
            // The result is -1 when the permission is missing or when neither Wi-Fi nor mobile is
            // connected.
            return type.code
        }
}
