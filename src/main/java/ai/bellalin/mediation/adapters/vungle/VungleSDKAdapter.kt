/*
 * Starts the Vungle SDK for the mediation layer and supplies its bid token. initOnSDKInit stores
 * the listener, checks that the Vungle classes can be loaded, then calls Vungle.init with the
 * configured app id. The init callback reports the outcome and then clears both the listener and
 * itself, so a repeated callback reaches no one. initOnAdLoad does no work and returns no error.
 */
package ai.bellalin.mediation.adapters.vungle

import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class VungleSDKAdapter : BellalinBaseSDKAdapter {
    private var listener: BellalinSdkInitializationListener? = null

    private var vungleInitCallback: InitCallback? = null

    override val networkSDKVersion: String = "6.11.0"

    /**
     * Passes Vungle's token straight through, and the declared type allows null.
     */
    override fun getBidToken(config: AdapterSdkConfiguration) : String? {
        return Vungle.getAvailableBidTokens(config.mContext)
    }

    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        return null
    }

    override fun initOnSDKInit(
        adapterSdkConfig: AdapterSdkConfiguration,
        sdkListener: BellalinSdkInitializationListener
    ) {
        this.listener = sdkListener
        try {
            // Touches a Vungle static field to check that the SDK is present
            Vungle.a
        } catch (e: NoClassDefFoundError) {
            // A missing SDK is reported through onComplete, and the listener is dropped before
            // returning, so Vungle.init is never reached.
            listener?.onComplete(Error(VungleUtils.SDK_NOT_FOUND))
            this.listener = null
            return
        }
        // When getAppId returns null, the elvis branch reports the missing APP_ID directly to
        // sdkListener. A present but empty value still goes on to Vungle.init.
        VungleUtils.getAppId(adapterSdkConfig)?.let {
            vungleInitCallback = object : InitCallback {
                // Auto-cache notifications are ignored.
                override fun onAutoCacheAdAvailable(placementId: String?) {
                }

                override fun onError(exception: VungleException?) {
                    this@VungleSDKAdapter.listener?.onComplete(
                        Error(exception?.message ?: "Vungle SDK initialization failed")
                    )
                    this@VungleSDKAdapter.listener = null
                    vungleInitCallback = null
                }

                override fun onSuccess() {
                    this@VungleSDKAdapter.listener?.onComplete(null)
                    this@VungleSDKAdapter.listener = null
                    vungleInitCallback = null
                }
            }
            // Uses the application context rather than the given context. The !! holds because the
            // callback was assigned just above.
            Vungle.init(it, adapterSdkConfig.mContext.applicationContext, vungleInitCallback!!)
        } ?: sdkListener.onComplete(Error("APP_ID configuration is missing"))
    }
}
