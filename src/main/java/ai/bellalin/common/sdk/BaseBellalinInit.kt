/*
 * Shared base for the SDK entry point: subclasses supply initialize and getSDKVersion, while this
 * class checks the configuration and forwards user, consent and logging settings to the core
 * objects UserInfo, ConsentInfo and LogConfig. An initialize implementation can call processInit
 * first; it reports failure through both the listener and its false return. Apart from three fixed
 * GDPR key names this class holds no state, so every value set here lives in those shared objects.
 */
package ai.bellalin.common.sdk

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.core.PermissionUtils
import ai.bellalin.core.UserInfo
import ai.bellalin.core.ConsentInfo
import ai.bellalin.core.DeviceInfo
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import android.location.Location
import org.json.JSONObject

abstract class BaseBellalinInit {
    enum class LogLevel{
        NONE,ERROR,DEBUG
    }

    /**
     * Fixed key names returned by the getMES_ getters below; they are the only fields this class
     * holds.
     */
    private val gdprConsentAvailableKey = "gdpr_consent_available"
    private val gdprConsentKey = "gdpr_consent"
    private val gdprAppliesKey = "gdpr"

    abstract fun getSDKVersion(): String
    enum class BellalinBuildType(val value : Int) {
        ROW(1),
        CN(2)
    }
    abstract fun initialize(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?)

    /**
     * The build type is recorded before any check, so it is set even when initialization fails.
     * Each failure logs an error, passes a java.lang.Error with the status message to the listener
     * if there is one, and returns false. On success the listener is not called here and true is
     * returned.
     */
    fun processInit(configuration: BellalinSdkConfiguration, listener: BellalinSdkInitializationListener?) : Boolean {
        UserInfo.setBuildType(configuration.buildType)
        if (!DeviceInfo.isEnabled) {
            val status = BellalinAdRequestStatus.OSNotSupported
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, "[Bellalin]", "Sdk failed to initialize - ${status.message}")
            listener?.onComplete(java.lang.Error(status.message))
            return false
        }
        // An empty appId fails, but a blank one such as a single space passes.
        if (configuration.appId.isEmpty()) {
            val status = BellalinAdRequestStatus.InvalidAppId
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, "[Bellalin]", "Sdk failed to initialize - ${status.message}")
            listener?.onComplete(java.lang.Error(status.message))
            return false
        }
        return true
    }


    fun cleanUserInfo() {
        UserInfo.clear()
    }

    /**
     * INTERNET and ACCESS_NETWORK_STATE are always listed without being checked. Each entry of
     * permissions is appended only if PermissionUtils reports it granted, so a denied permission
     * is simply left out.
     */
    fun printGrantedPermissions(
        context: Context, permissions: Array<String>,
    ) {
        val builder = StringBuilder()
        builder.append("Permissions granted to SDK are :")
        builder.append("\n")
        builder.append("android.permission.INTERNET")
        builder.append("\n")
        builder.append("android.permission.ACCESS_NETWORK_STATE")

        for (permission in permissions) {
            if (PermissionUtils.hasPermission(context, permission)) {
                builder.append("\n")
                builder.append(permission)
            }
        }
        LogConfig.logger.log(LogConfig.LogLevel.DEBUG, "[Bellalin]", builder.toString())
    }


    fun setExtras(extras: JSONObject?) {
        UserInfo.setExtras(extras)
    }

    fun setLocation(location: Location?) {
        UserInfo.setLocation(location)
    }


    fun setLogLevel(logLevel: LogLevel) {
        // NONE maps to the logger's OFF level; the other two map by name.
        val level = when (logLevel) {
            LogLevel.NONE -> LogConfig.LogLevel.OFF
            LogLevel.ERROR -> LogConfig.LogLevel.ERROR
            LogLevel.DEBUG -> LogConfig.LogLevel.DEBUG
        }
        LogConfig.logger.setLogLevel(level)
    }


    fun setPPID(id: String?) {
        UserInfo.setPpid(id)
    }


    enum class GENDER(val value : Int) {
        FEMALE(2),
        MALE(1)
    }

    /**
     * Update the GDPR consent for user.
     *
     * @param consentObject The consent object.
     */
    fun updateGDPRConsent(consentObject: JSONObject?) {
        ConsentInfo.setConsent(consentObject)
    }

    /**
     * Custom key value pair targeting info set by the user, if any.
     */
    fun getExtras(): JSONObject? {
        return UserInfo.getExtras()
    }


    fun getMES_GDPR_CONSENT_GDPR_APPLIES(): String{
        return gdprAppliesKey
    }


    fun getMES_GDPR_CONSENT_IAB(): String {
       return gdprConsentKey
    }


    fun getMES_GDPR_CONSENT_AVAILABLE(): String {
       return gdprConsentAvailableKey
    }


    /**
     * Get application provided user id
     */

    fun getPPID(): String? {
        return UserInfo.getPpid()
    }

}
