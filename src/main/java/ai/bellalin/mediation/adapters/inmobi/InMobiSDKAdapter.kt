/*
 * Starts the InMobi SDK for Bellalin and exposes its version and bid token. initOnSDKInit checks
 * that the InMobi classes can be loaded, reads the account id from the network config, and reports
 * one outcome through sdkListener. That outcome is an SDK-not-added error, an invalid-account-id
 * error when the id is absent or empty, or whatever InMobi's completion callback passes.
 * initOnAdLoad needs no per-load setup and always returns null.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import com.inmobi.sdk.InMobiSdk

class InMobiSDKAdapter : BellalinBaseSDKAdapter {
    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener) {
        // If the InMobi classes are missing, the InMobi SDK is treated as missing and init stops.
        try {
            InMobiSdk::class.java.name // Probe that the InMobi SDK is present
        } catch (ex: NoClassDefFoundError) {
            sdkListener.onComplete(Error(InMobiUtils.SDK_NOT_ADDED))
            return
        }
        val accountId = InMobiUtils.getAccountId(adapterSdkConfig)
        if (!accountId.isNullOrEmpty()) {
            // InMobi's completion value is forwarded unchanged, so sdkListener hears back only
            // when InMobi calls this lambda.
            InMobiSdk.init(adapterSdkConfig.mContext, accountId, null) { sdkListener.onComplete(it) }
        } else {
            sdkListener.onComplete(Error(InMobiUtils.INVALID_ACCOUNT_ID))
        }
    }

    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        return null
    }

    override val networkSDKVersion: String
        get() = InMobiSdk.getVersion()

    override fun getBidToken(config: AdapterSdkConfiguration): String? {
        return InMobiSdk.getToken()
    }
}
