/*
 * Reports the Bellalin SDK version and needs no setup work. SDK-init completes immediately with
 * null, and ad-load init always returns null, meaning no error.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

class BellalinSDKAdapter : BellalinBaseSDKAdapter {
    override val networkSDKVersion: String
        get() = BellalinSdk.getSDKVersion()

    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration,
                               sdkListener: BellalinSdkInitializationListener) {
        sdkListener.onComplete(null)
    }

    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        return null
    }
}
