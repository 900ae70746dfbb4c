/*
 * Adapts an AppLovin banner to the Bellalin banner adapter contract. `load` validates the zone id,
 * the size and the Activity context, then stores a weak Activity reference and the listener.
 * `createBanner` then gets an SDK instance, maps the size to an AppLovin size, builds the ad view,
 * wires the listeners and requests an ad. When the ad arrives it is rendered into the view that
 * `getBannerView` hands out. AppLovin callbacks are forwarded to `adapterListener`, and
 * `invalidate` destroys the view and drops the listeners.
 */
package ai.bellalin.mediation.adapters.applovin

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

import android.app.Activity
import android.view.View

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import com.applovin.adview.AppLovinAdViewEventListener
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings

import java.lang.ref.WeakReference

class ApplovinBannerAdapter : BellalinBaseBannerAdapter() {
    private var appLovinBannerView: AppLovinAdView? = null
    private var context: WeakReference<Activity?>? = null
    private var appLovinAdViewEventListener: AppLovinAdViewEventListener? = null
    private var appLovinAdClickListener: AppLovinAdClickListener? = null
    private var appLovinAdDisplayListener: AppLovinAdDisplayListener? = null
    private var appLovinAdLoadListener: AppLovinAdLoadListener? = null

    /**
     * Checks LEADER before BANNER, so a size that meets both thresholds in both dimensions gets
     * the larger LEADER. A size that meets the BANNER thresholds but falls short of the LEADER
     * width or height gets BANNER. Anything smaller returns null, and `createBanner` reports that
     * as an invalid "Banner Size".
     */
    private fun convertToAppLovinAdSize(adSize: AdSize): AppLovinAdSize? {
        val bannerWidth = adSize.width
        val bannerHeight = adSize.height
        if(bannerWidth >= AppLovinUtils.LEADER_WIDTH && bannerHeight >= AppLovinUtils.LEADER_HEIGHT)
            return AppLovinAdSize.LEADER
        else if(bannerWidth >= AppLovinUtils.BANNER_WIDTH && bannerHeight >= AppLovinUtils.BANNER_HEIGHT)
            return AppLovinAdSize.BANNER

        return null
    }
    /**
     * The listener is kept in a field because `createBanner` passes it to the ad service.
     * `adReceived` renders the ad into the view before reporting success, so the view already
     * holds content when the host asks for it.
     */
    private fun setAdLoadListener() {
        appLovinAdLoadListener = object: AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                appLovinBannerView?.renderAd(ad)
                adapterListener?.onLoadSuccess()
            }

            override fun failedToReceiveAd(errorCode: Int) {
                // The message comes from `AppLovinUtils` and may be null; it is wrapped as an
                // adapter error either way.
                val error: String? = AppLovinUtils.getErrorMessageFromErrorCodes(errorCode)
                adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(error))
            }

        }
    }

    /**
     * Fullscreen open and close map to expanded and collapsed, and leaving the app maps to
     * user-left-application.
     */
    private fun setAdViewEventListener() {
        appLovinAdViewEventListener = object: AppLovinAdViewEventListener {
            override fun adOpenedFullscreen(ad: AppLovinAd?, adView: AppLovinAdView?) {
                adapterListener?.onAdExpanded()
            }

            override fun adClosedFullscreen(ad: AppLovinAd?, adView: AppLovinAdView?) {
                adapterListener?.onAdCollapsed()
            }

            override fun adFailedToDisplay(ad: AppLovinAd?, adView: AppLovinAdView?, code: AppLovinAdViewDisplayErrorCode?) {
            }

            override fun adLeftApplication(ad: AppLovinAd?, adView: AppLovinAdView?) {
                adapterListener?.onAdUserLeftApplication()
            }
        }
        // The listener is registered only if the view already exists, so this must run after the
        // view is created, as `createBanner` does.
        appLovinBannerView?.setAdViewEventListener(appLovinAdViewEventListener)
    }

    private fun setAdClickListener() {
        appLovinAdClickListener = AppLovinAdClickListener { ad: AppLovinAd? ->  adapterListener?.onAdClicked() }
        appLovinBannerView?.setAdClickListener(appLovinAdClickListener)
    }

    private fun setAdDisplayListener() {
        appLovinAdDisplayListener = object: AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd?) {
                // The impression is reported here because `shouldHandleImpressionByBellalin`
                // returns false.
                adapterListener?.onAdImpression()
            }

            override fun adHidden(ad: AppLovinAd?) {
            }
        }
        appLovinBannerView?.setAdDisplayListener(appLovinAdDisplayListener)
    }

    /**
     * Without a manifest key, an instance is built from `AppLovinUtils.sdkKey`. A null or
     * empty key returns null, which `createBanner` reports as SDK not initialized. This relies on
     * `context` being set in `load`.
     */
    private fun getSDKInstance(adapterConfig: AdapterSdkConfiguration): AppLovinSdk? {
        if(!AppLovinUtils.isSDKKeyPresentInManifest(adapterConfig)) {
            val sdkKey = AppLovinUtils.sdkKey
            if(sdkKey.isNullOrEmpty())
                return null
            // Both the settings and the instance use the weakly held Activity; `!!` throws if
            // `load` has not set `context`.
            val settings = AppLovinSdkSettings(context!!.get())
            return AppLovinSdk.getInstance(sdkKey, settings, context!!.get())
        }
        return AppLovinSdk.getInstance(context!!.get())
    }

    private fun createBanner(adapterConfig: AdapterSdkConfiguration, zoneId: String) {
        val sdk = getSDKInstance(adapterConfig)
        // A missing key and an uninitialized SDK both end here, reported as an adapter error
        // carrying the SdkNotInitialized message.
        if(sdk == null || !sdk.isInitialized) {
            adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(BellalinAdRequestStatus.SdkNotInitialized.message))
            return
        }
        // `validateConfigs` has already rejected a null size, so `!!` holds when reached through
        // `load`.
        val adSize:AdSize = adapterConfig.mAdSize!!
        val applovinAdSize = convertToAppLovinAdSize(adSize)
        if(applovinAdSize != null) {
            setAdLoadListener()
            // The view is created after the load listener and before the other setters, because
            // those setters attach to the view only when it is non-null.
            appLovinBannerView = AppLovinAdView(sdk, applovinAdSize, context!!.get())
            setAdClickListener()
            setAdDisplayListener()
            setAdViewEventListener()
            // A non-empty zone id requests the next ad for that zone; otherwise the ad is
            // requested by the mapped size.
            if(zoneId.isNotEmpty()) {
                sdk.getAdService().loadNextAdForZoneId(zoneId, appLovinAdLoadListener)
            } else {
                sdk.getAdService().loadNextAd(applovinAdSize, appLovinAdLoadListener)
            }
        } else {
            adapterListener?.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("Banner Size", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
        }
    }

    /**
     * Checks run in order and stop at the first failure, which is reported to the listener passed
     * in because `adapterListener` is not yet set. An empty zone id with a bad size reports only
     * "ZONE_ID". A width of 0 reports "Banner Size".
     */
    private fun validateConfigs(zoneId: String, adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener):Boolean {
        if(zoneId.isEmpty()){
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("ZONE_ID", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        } else if (adapterConfig.mAdSize == null || adapterConfig.mAdSize!!.width<=0 || adapterConfig.mAdSize!!.height<=0) {
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("Banner Size", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        } else if (adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig("Activity context", BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }
        return true
    }

    /**
     * Null until `createBanner` builds the view, and again after `invalidate`.
     */
    override fun getBannerView(): View? {
        return appLovinBannerView
    }

    override fun invalidate() {
        super.invalidate()
        // The view is destroyed before its reference and listeners are dropped; a later
        // `getBannerView` returns null.
        appLovinBannerView?.destroy()
        appLovinBannerView = null
        appLovinAdLoadListener = null
        appLovinAdClickListener = null
        appLovinAdDisplayListener = null
        appLovinAdViewEventListener = null
    }

    /**
     * False because `adDisplayed` reports the impression itself.
     */
    override fun shouldHandleImpressionByBellalin(): Boolean {
        return false
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        val zoneId = AppLovinUtils.getZoneId(adapterConfig)
        // Validation runs before any field is written, so a rejected call leaves earlier state
        // unchanged.
        if(!validateConfigs(zoneId, adapterConfig, listener))
            return
        // `validateConfigs` has confirmed `mContext` is an Activity. It must be stored before
        // `createBanner`, whose SDK lookup and view creation read it with `!!`.
        context = WeakReference(adapterConfig.mContext as Activity?)
        adapterListener = listener
        createBanner(adapterConfig, zoneId)
    }

    companion object {
        private val TAG = ApplovinBannerAdapter::class.java.simpleName
    }
}
