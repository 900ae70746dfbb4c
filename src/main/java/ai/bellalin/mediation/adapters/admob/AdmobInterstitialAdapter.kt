/*
 * Loads and shows a Google Mobile Ads interstitial on behalf of the Bellalin mediation layer. load
 * first checks the ad unit id and requires an Activity context, then stores a weak Activity
 * reference and the listener, builds both callbacks and starts InterstitialAd.load. The load
 * callback keeps the returned ad and attaches the full-screen callback, which forwards display
 * events to adapterListener and drops the ad once it has been shown. isReady and show depend on
 * that stored ad, and invalidate clears all of this state until load is called again.
 */
package ai.bellalin.mediation.adapters.admob

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.lang.ref.WeakReference

class AdmobInterstitialAdapter : BellalinBaseInterstitialAdapter() {

    /**
     * Held weakly so the adapter does not keep the Activity alive; if it has been collected, both
     * loading and show report failure instead.
     */
    private var context: WeakReference<Activity>? = null
    private var adMobInterstitial: InterstitialAd? = null
    private var adMobInterstitialListener: InterstitialAdLoadCallback? = null
    private var adMobInterstitialFullScreenContentCallback: FullScreenContentCallback? = null

    private fun createAdLoadCallback(): InterstitialAdLoadCallback {
        return object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Clearing the previous ad keeps isReady false after a failed load.
                adMobInterstitial = null
                adapterListener?.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(loadAdError.message)
                )
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                adMobInterstitial = interstitialAd
                // The callback is attached before onLoadSuccess fires, so a show started from
                // inside that listener still has its events forwarded.
                interstitialAd.fullScreenContentCallback = adMobInterstitialFullScreenContentCallback
                adapterListener?.onLoadSuccess()
            }
        }
    }

    private fun createFullScreenContentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                adapterListener?.onAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                adapterListener?.onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adapterListener?.onAdDisplayFailed()
            }

            override fun onAdImpression() {
                adapterListener?.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                adapterListener?.onAdDisplayed()
                // An interstitial can only be shown once
                adMobInterstitial = null
            }
        }
    }

    private fun createInstanceAndLoad(adMobAdUnit: String) {
        // Both callbacks are built before the request, because onAdLoaded reads the
        // adMobInterstitialFullScreenContentCallback field when the ad arrives.
        adMobInterstitialFullScreenContentCallback = createFullScreenContentCallback()
        adMobInterstitialListener = createAdLoadCallback()

        val adRequest = AdRequest.Builder().build()

        // The Activity can be collected between load storing it and this read, so null is handled
        // here as a configuration failure.
        context?.get().let { context ->
            if (context != null) {
                InterstitialAd.load(
                    context,
                    adMobAdUnit,
                    adRequest,
                    adMobInterstitialListener as InterstitialAdLoadCallback
                )
            } else {
                LogConfig.logger.log(
                    LogConfig.LogLevel.ERROR,
                    TAG,
                    "Activity is not being passed correctly"
                )
                adapterListener?.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                        "Context",
                        BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                    )
                )
            }
        }
    }

    /**
     * Returns false only after it has already told the listener why, so load does nothing more in
     * that case; an empty id such as "" counts as missing.
     */
    private fun validateConfigs(
        adMobAdUnit: String?,
        adapterAdConfiguration: AdapterAdConfiguration,
        listener: BellalinInterstitialAdapterListener
    ): Boolean {
        if (adMobAdUnit.isNullOrEmpty()) {
            listener.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                    "AdUnit Id",
                    BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }

        // The SDK's load and show calls here take an Activity, and the cast in load relies on this
        // check having passed.
        if (adapterAdConfiguration.mContext !is Activity) {
            listener.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Context",
                    BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }

        return true
    }

    /**
     * After this call isReady returns false and show reports onAdDisplayFailed until a new load
     * completes.
     */
    override fun invalidate() {
        super.invalidate()
        context = null
        adMobInterstitial = null
        adMobInterstitialListener = null
        adMobInterstitialFullScreenContentCallback = null
    }

    override fun isReady(): Boolean {
        return adMobInterstitial != null
    }

    override fun show() {
        val interstitialAdMob = adMobInterstitial
        val activity = context?.get()

        // Showing needs both a loaded ad and a live Activity; because onAdShowedFullScreenContent
        // clears the ad, a second show on the same load ends in the else branch.
        if (interstitialAdMob != null && activity != null) {
            interstitialAdMob.show(activity)
        } else {
            LogConfig.logger.log(
                LogConfig.LogLevel.ERROR,
                TAG,
                "Either AdMob Interstitial instance not created or it is not ready"
            )
            adapterListener?.onAdDisplayFailed()
        }
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinInterstitialAdapterListener
    ) {
        val adMobAdUnit = AdMobUtils.getAdUnitId(adapterConfig)

        if (validateConfigs(adMobAdUnit, adapterConfig, listener)) {
            context = WeakReference(adapterConfig.mContext as Activity)
            this.adapterListener = listener
            // The non-null assertion holds because validateConfigs returned false for a null or
            // empty id.
            createInstanceAndLoad(adMobAdUnit!!)
        }
    }

    companion object {
        private val TAG = AdmobInterstitialAdapter::class.java.simpleName
    }
}
