/*
 * Adapts an AppLovin interstitial to the Bellalin interstitial adapter contract. `load` validates
 * the zone id and the Activity context, then stores the context and listener and gets an SDK
 * instance. If the SDK is initialized, it requests an ad and builds the dialog that will show it.
 * The load callback keeps the received ad, and `isReady` is true only once both the ad and the
 * dialog exist. `show` renders the kept ad in the dialog, and the dialog's callbacks report
 * clicks, display, impression and dismissal.
 */
package ai.bellalin.mediation.adapters.applovin

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.app.Activity
import android.content.Context

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings

import java.lang.ref.WeakReference

class ApplovinInterstitialAdapter : BellalinBaseInterstitialAdapter(){
    private var applovinInterstitial: AppLovinAd? = null
    private var context: WeakReference<Context?>? = null
    private var appLovinInterstitialAdDialog: AppLovinInterstitialAdDialog? = null
    private var appLovinAdClickListener: AppLovinAdClickListener? = null
    private var appLovinAdDisplayListener: AppLovinAdDisplayListener? = null
    private var appLovinAdLoadListener: AppLovinAdLoadListener? = null
    private var appLovinSDK: AppLovinSdk? = null

    /**
     * Needs `appLovinSDK` and `context` to be set; `load` assigns both before calling this.
     * Listeners are created and attached right away so the dialog reports events from its first
     * show.
     */
    private fun createInterstitialDialog() {
        appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(appLovinSDK, context!!.get())
        appLovinAdClickListener = createAdClickListener()
        appLovinInterstitialAdDialog!!.setAdClickListener(appLovinAdClickListener)
        appLovinAdDisplayListener = createAdDisplayListener()
        appLovinInterstitialAdDialog!!.setAdDisplayListener(appLovinAdDisplayListener)
    }


    private fun createAdClickListener(): AppLovinAdClickListener {
        return AppLovinAdClickListener { adapterListener?.onAdClicked() }
    }

    /**
     * `adDisplayed` reports displayed and then impression in that order; `adHidden` reports
     * dismissal.
     */
    private fun createAdDisplayListener(): AppLovinAdDisplayListener {
        return object :AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd?) {
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }

            override fun adHidden(ad: AppLovinAd?) {
                adapterListener?.onAdDismissed()
            }
        }
    }

    private fun setAdLoadListener() {
        appLovinAdLoadListener = object:AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                // The ad is kept for `show`. On failure it is cleared, so `isReady` turns false
                // even though the dialog exists.
                applovinInterstitial = ad
                adapterListener?.onLoadSuccess()
            }

            override fun failedToReceiveAd(errorCode: Int) {
                applovinInterstitial = null
                val error: String? = AppLovinUtils.getErrorMessageFromErrorCodes(errorCode)
                adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(error))
            }

        }
    }

    private fun createInterstitial(adapterConfig: AdapterSdkConfiguration, zoneId: String) {
        // The load listener is built first because the ad service call below receives it.
        setAdLoadListener()
        if(zoneId.isNotEmpty()) {
            appLovinSDK!!.getAdService().loadNextAdForZoneId(zoneId, appLovinAdLoadListener)
        } else {
            appLovinSDK!!.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, appLovinAdLoadListener)
        }
    }

    private fun getSDKInstance(adapterConfig: AdapterSdkConfiguration): AppLovinSdk? {
        if(!AppLovinUtils.isSDKKeyPresentInManifest(adapterConfig)) {
            val key = AppLovinUtils.sdkKey
            if(key.isNullOrEmpty())
                return null
            // Unlike the banner, this reads `adapterConfig.mContext` directly rather than the weak
            // reference. A null or empty key returns null, which `load` reports as SDK not
            // initialized.
            return AppLovinSdk.getInstance(
                key,
                AppLovinSdkSettings(adapterConfig.mContext),
                adapterConfig.mContext
            )
        }
        return AppLovinSdk.getInstance(adapterConfig.mContext)
    }

    override fun isReady(): Boolean {
        // Both are required. After `failedToReceiveAd`, for example, the ad is null and this
        // returns false.
        return applovinInterstitial != null && appLovinInterstitialAdDialog != null
    }
    private fun validateConfigs(zoneId: String, adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener):Boolean {
        // Zone id is checked before the context; failures go to the passed listener because
        // `adapterListener` is not yet set.
        if(zoneId.isEmpty()){
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("ZONE_ID", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        } else if (adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("Activity context", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }
        return true
    }

    override fun invalidate() {
        super.invalidate()
        // The SDK instance is kept, but the ad and dialog are cleared, so `isReady` returns false
        // until the next load.
        context = null
        applovinInterstitial = null
        appLovinInterstitialAdDialog = null
        appLovinAdLoadListener = null
        appLovinAdClickListener = null
        appLovinAdDisplayListener = null
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinInterstitialAdapterListener
    ) {
        val zoneId = AppLovinUtils.getZoneId(adapterConfig)
        if(!validateConfigs(zoneId, adapterConfig, listener))
            return
        context = WeakReference(adapterConfig.mContext)
        adapterListener = listener
        appLovinSDK = getSDKInstance(adapterConfig)
        // The ad request is issued first and the dialog built right after; the ad itself is stored
        // by the load listener.
        if(appLovinSDK != null && appLovinSDK!!.isInitialized) {
            createInterstitial(adapterConfig, zoneId)
            createInterstitialDialog()
        } else {
            adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(BellalinAdRequestStatus.SdkNotInitialized.message))
        }
    }

    override fun show() {
        // Does nothing if the dialog is null; `isReady` reports whether both values used here are
        // present.
        appLovinInterstitialAdDialog?.showAndRender(applovinInterstitial)
    }

    companion object {
        private val TAG = ApplovinInterstitialAdapter::class.java.simpleName
    }
}
