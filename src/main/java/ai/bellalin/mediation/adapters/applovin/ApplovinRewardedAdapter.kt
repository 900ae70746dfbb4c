/*
 * Adapts AppLovin incentivized interstitials to the Bellalin rewarded-ad contract. load validates
 * the zone ID and the Activity context, keeps a weak context and the listener, then builds an
 * AppLovinIncentivizedInterstitial from an SDK instance and preloads it. The load result comes
 * back through the load listener. show is meant for after a successful load: it attaches fresh
 * reward, display and click listeners that forward AppLovin callbacks to adapterListener.
 * invalidate clears the ad, the context and the listeners, after which isReady is false and show
 * reports a display failure.
 */
package ai.bellalin.mediation.adapters.applovin

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.mediation.adapters.applovin.AppLovinUtils.getErrorMessageFromErrorCodes
import ai.bellalin.mediation.adapters.applovin.AppLovinUtils.getZoneId
import ai.bellalin.mediation.adapters.applovin.AppLovinUtils.isSDKKeyPresentInManifest
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener

import android.app.Activity
import android.content.Context

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings

import java.lang.ref.WeakReference

class ApplovinRewardedAdapter : BellalinBaseRewardedAdapter() {

    companion object {
        private val TAG = ApplovinRewardedAdapter::class.java.simpleName
    }

    /**
     * Held weakly so the adapter does not keep the Activity passed to load from being collected;
     * show fails if the reference has been cleared.
     */
    private var context: WeakReference<Context>? = null
    private var appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial? = null
    private var appLovinAdLoadListener: AppLovinAdLoadListener? = null
    private var appLovinAdRewardListener: AppLovinAdRewardListener? = null
    private var appLovinAdClickListener: AppLovinAdClickListener? = null
    private var appLovinAdDisplayListener: AppLovinAdDisplayListener? = null


    /**
     * Drops every AppLovin object and listener along with the base state, so a later show takes
     * the display-failure branch until load runs again.
     */
    override fun invalidate() {
        super.invalidate()
        appLovinIncentivizedInterstitial = null
        context = null
        appLovinAdLoadListener = null
        appLovinAdRewardListener = null
        appLovinAdClickListener = null
        appLovinAdDisplayListener = null
    }

    override fun isReady(): Boolean {
        // False whenever no ad object exists, such as before load, after an SDK failure or after
        // invalidate.
        return appLovinIncentivizedInterstitial?.isAdReadyToDisplay ?: false
    }

    override fun show() {
        // Both a ready ad and a still-live context are required; otherwise the listener gets
        // onAdDisplayFailed instead of the call going through.
        if (isReady() && context?.get() != null) {
            appLovinAdRewardListener = createAdRewardedListener()
            appLovinAdDisplayListener = createAdDisplayListener()
            appLovinAdClickListener = AppLovinAdClickListener {
                adapterListener?.onAdClicked()
            }

            // The third argument is AppLovin's video playback listener, passed as null, so
            // playback events are not forwarded.
            appLovinIncentivizedInterstitial?.show(
                context!!.get(),
                appLovinAdRewardListener,
                null,
                appLovinAdDisplayListener,
                appLovinAdClickListener
                )

        } else {
            adapterListener?.onAdDisplayFailed()
        }
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ) {
        val zoneId = getZoneId(adapterConfig)
        // validateConfigs already reports any failure to the listener, so the false branch returns
        // without further calls, and context and adapterListener keep their previous values.
        when (validateConfigs(zoneId, adapterConfig, listener)) {
            true -> {
                context = WeakReference(adapterConfig.mContext)
                adapterListener = listener
                createRewardedAd(adapterConfig, zoneId)
            }
            else -> {
                return
            }
        }
    }

    private fun createRewardedAd(adapterConfig: AdapterSdkConfiguration, zoneId: String) {
        val appLovinSdkInstance = getSDKInstance(adapterConfig)
        // An SDK instance that is null or not yet initialized fails the load with
        // SdkNotInitialized instead of creating an ad.
        if (appLovinSdkInstance != null && appLovinSdkInstance.isInitialized) {
            if (zoneId.isNotEmpty()) {
                appLovinIncentivizedInterstitial =
                    AppLovinIncentivizedInterstitial.create(zoneId, appLovinSdkInstance)
            } else {
                appLovinIncentivizedInterstitial =
                    AppLovinIncentivizedInterstitial.create(appLovinSdkInstance)
            }

            // The load listener must be assigned before preload, because preload receives this
            // field and its callbacks route to adapterListener.
            setAdLoadListener()
            appLovinIncentivizedInterstitial?.preload(appLovinAdLoadListener)
        } else {
            adapterListener?.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(
                    BellalinAdRequestStatus.SdkNotInitialized.message
                )
            )
        }
    }

    private fun getSDKInstance(adapterConfig: AdapterSdkConfiguration): AppLovinSdk? {
        // With a manifest key the SDK builds from the context alone. Otherwise a null or empty
        // AppLovinUtils.sdkKey yields null, which the caller reports as SdkNotInitialized.
        return when (isSDKKeyPresentInManifest(adapterConfig)) {
            false -> {
                val sdkKey = AppLovinUtils.sdkKey
                when (sdkKey.isNullOrEmpty()) {
                    true -> {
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

    private fun createAdRewardedListener(): AppLovinAdRewardListener {
        return object : AppLovinAdRewardListener {
            override fun userRewardVerified(ad: AppLovinAd?, response: MutableMap<String, String>?) {
                // Copies the string map into a HashMap<Any, Any>; a null response still unlocks
                // rewards, with an empty map. For example, a response of {"amount" to "5"} yields
                // a map with one entry.
                val rewardHashMap = HashMap<Any, Any>()
                response?.let {
                    it.entries.forEach {
                        rewardHashMap.put(it.key, it.value)
                    }
                }
                adapterListener?.onRewardsUnlocked(rewardHashMap)
            }

            override fun userOverQuota(ad: AppLovinAd?, response: MutableMap<String, String>?) {

            }

            override fun userRewardRejected(ad: AppLovinAd?, response: MutableMap<String, String>?) {
            }

            override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) {
            }
        }
    }

    private fun createAdDisplayListener(): AppLovinAdDisplayListener {
        return object : AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd?) {
                // Each display is reported as both displayed and an impression, in that order.
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }

            override fun adHidden(ad: AppLovinAd?) {
                adapterListener?.onAdDismissed()
            }
        }
    }


    private fun setAdLoadListener() {
        appLovinAdLoadListener = object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                adapterListener?.onLoadSuccess()
            }

            override fun failedToReceiveAd(errorCode: Int) {
                // The numeric AppLovin code is turned into a message by AppLovinUtils before it is
                // wrapped as an AdapterError.
                val errorMessage = getErrorMessageFromErrorCodes(errorCode)
                adapterListener?.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(
                        errorMessage
                    )
                )
            }
        }
    }

    private fun validateConfigs(
        zoneId: String, adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ): Boolean {
        // The checks run in order, so a config with an empty zone ID and a non-Activity context
        // reports only ZONE_ID. A non-Activity context, such as an Application context, fails as
        // "Activity context".
        when {
            zoneId.isEmpty() -> {
                listener.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                        "ZONE_ID",
                        BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                    )
                )
                return false
            }
            (adapterConfig.mContext !is Activity) -> {
                listener.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                        "Activity context",
                        BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                    )
                )
                return false
            }
            else -> {
                return true
            }
        }
    }
}
