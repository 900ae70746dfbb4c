package ai.bellalin.mediation.adapters.admob

import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

import android.annotation.SuppressLint

import com.google.android.gms.ads.MobileAds

class AdmobSDKAdapter : BellalinBaseSDKAdapter {

    @SuppressLint("MissingPermission")
    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        // Initializes Mobile Ads, on SDK init through initOnSDKInit or else on the first ad load;
        // no error is ever returned.
        MobileAds.initialize(adapterConfig.mContext)
        return null
    }

    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener) {
        sdkListener.onComplete(initOnAdLoad(adapterSdkConfig))
    }

    override val networkSDKVersion: String
        // Reports the version through toString() of the object MobileAds returns.
        get() = MobileAds.getVersion().toString()
}
