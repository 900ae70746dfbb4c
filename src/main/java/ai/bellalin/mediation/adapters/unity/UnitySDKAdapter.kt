/*
 * Initializes the Unity Ads SDK for mediation when the host SDK starts. initOnSDKInit reads the
 * game id from the network config, reports a missing id straight away, and otherwise starts Unity
 * initialization with a listener that reports success or failure to the host and then clears its
 * own field.
 */
package ai.bellalin.mediation.adapters.unity

import ai.bellalin.mediation.adapters.unity.UnityMediationUtils.MISSING_GAME_ID
import ai.bellalin.mediation.adapters.unity.UnityMediationUtils.UNITY_GAME_ID
import ai.bellalin.mediation.adapters.unity.UnityMediationUtils.UNKNOWN_ERROR
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

import android.content.Context

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

import java.lang.ref.WeakReference

class UnitySDKAdapter : BellalinBaseSDKAdapter {
    private var unityInitCallback: IUnityAdsInitializationListener? = null
    private var contextRef: WeakReference<Context>? = null

    override val networkSDKVersion: String
        get() = UnityAds.getVersion()

    /**
     * Nothing is done at ad-load time; null is returned unconditionally.
     */
    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        return null
    }

    override fun getBidToken(configuration: AdapterSdkConfiguration): String? {
        return super.getBidToken(configuration)
    }

    override fun initOnSDKInit(
        adapterSdkConfig: AdapterSdkConfiguration,
        sdkListener: BellalinSdkInitializationListener,
    ) {
        contextRef = WeakReference(adapterSdkConfig.mContext)
        // An absent key yields the empty fallback, which the check below treats as a missing id.
        val unityId = adapterSdkConfig.mNetworkConfig.optString(UNITY_GAME_ID, "")
        if (unityId.isEmpty()) {
            sdkListener.onComplete(Error(MISSING_GAME_ID))
            return
        }
        unityInitCallback =
            object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    sdkListener.onComplete(null)
                    unityInitCallback = null
                }

                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError?,
                    message: String?,
                ) {
                    // Uses the Unity error's enum name as the message, or UNKNOWN_ERROR when Unity
                    // passes null; Unity's message text is not included.
                    sdkListener.onComplete(Error(error?.name ?: UNKNOWN_ERROR))
                    unityInitCallback = null
                }
            }

        // The false argument keeps Unity's test mode off.
        UnityAds.initialize(contextRef?.get(), unityId, false, unityInitCallback)
    }
}
