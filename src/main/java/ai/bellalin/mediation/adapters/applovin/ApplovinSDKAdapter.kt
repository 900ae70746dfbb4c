/*
 * Initializes the AppLovin SDK for Bellalin mediation and reports the outcome once to the
 * initialization listener. initOnSDKInit first confirms that the AppLovin classes are on the
 * classpath. It then obtains an instance keyed from the manifest or the config and calls
 * initializeSdk, while key errors are reported inside getSDKInstance. No setup is done at ad-load
 * time, and the bid token comes from the base class.
 */
package ai.bellalin.mediation.adapters.applovin

import ai.bellalin.mediation.adapters.applovin.AppLovinUtils.getSDKKeyFromConfig
import ai.bellalin.mediation.adapters.applovin.AppLovinUtils.isSDKKeyPresentInManifest
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings


class ApplovinSDKAdapter : BellalinBaseSDKAdapter {

    override fun getBidToken(configuration: AdapterSdkConfiguration): String? {
        return super.getBidToken(configuration)
    }

    /**
     * Reports the version constant of the AppLovin SDK bundled with the app.
     */
    override val networkSDKVersion: String
        get() = AppLovinSdk.VERSION

    /**
     * Returning null signals that no initialization work is done when an ad loads.
     */
    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        return null
    }

    override fun initOnSDKInit(
        adapterSdkConfig: AdapterSdkConfiguration,
        sdkListener: BellalinSdkInitializationListener
    ) {

        val sdkInstance: AppLovinSdk?

        try {
            // If the AppLovin classes are missing, init ends with "AppLovin SDK not added" before
            // any instance is requested.
            AppLovinSdk::class.java.name
        } catch (cException: NoClassDefFoundError) {
            sdkListener.onComplete(Error("AppLovin SDK not added"))
            return
        }

        sdkInstance = getSDKInstance(adapterSdkConfig, sdkListener)


        // A null instance has already been reported by getSDKInstance, so the listener is not
        // told a second time.
        if (sdkInstance != null) {
            // Completion arrives asynchronously; a non-null callback argument counts as success
            // and a null one as failure.
            sdkInstance.initializeSdk {
                if (it != null) {
                    sdkListener.onComplete(null)
                } else {
                    sdkListener.onComplete(Error("Error in SDK Initialization"))
                }
            }
        }

    }

    // Uses the manifest SDK key if present, otherwise the SDK key from the config
    private fun getSDKInstance(adapterConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener): AppLovinSdk? {
        return when (isSDKKeyPresentInManifest(adapterConfig)) {
            false -> {
                val sdkKey = getSDKKeyFromConfig(adapterConfig)
                // A null or empty config key completes the listener with an error here and returns
                // null, so no instance is created.
                when (sdkKey.isNullOrEmpty()) {
                    true -> {
                        sdkListener.onComplete(Error("Invalid SDK Key configuration"))
                        null
                    }
                    else -> {
                        AppLovinSdk.getInstance(
                            sdkKey,
                            AppLovinSdkSettings(adapterConfig.mContext),
                            adapterConfig.mContext
                        )
                    }
                }
            }
            else -> {
                AppLovinSdk.getInstance(adapterConfig.mContext)
            }
        }
    }
}
