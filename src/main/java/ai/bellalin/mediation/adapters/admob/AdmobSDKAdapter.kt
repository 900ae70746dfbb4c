package ai.bellalin.mediation.adapters.admob

import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter

import android.annotation.SuppressLint

import com.google.android.gms.ads.MobileAds

class AdmobSDKAdapter : BellalinBaseSDKAdapter {

    @SuppressLint("MissingPermission")
    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? {
        // Initialization runs here, on the first ad load, rather than in initOnSDKInit, which does
        // nothing; no error is ever returned.
        MobileAds.initialize(adapterConfig.mContext)
        return null
    }

    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener) {

    }

    override fun getNetworkSDKVersion(): String {
        // Reports the version through toString() of the object MobileAds returns.
        return MobileAds.getVersion().toString()
    }
}
