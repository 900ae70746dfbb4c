/*
 * Requests a Google native ad through AdLoader for the Bellalin mediation layer. load checks that
 * an ad unit id exists, stores the listener, and builds two callbacks: one keeps the returned
 * NativeAd in a field, and one forwards lifecycle events to adapterListener. render and recycle
 * have empty bodies, so this class never puts the stored ad into a container.
 */
package ai.bellalin.mediation.adapters.admob

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener

import android.annotation.SuppressLint
import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

class AdmobNativeAdapter: BellalinBaseNativeAdapter() {

    private var adMobNative: NativeAd? = null
    private var adMobNativeListener: NativeAd.OnNativeAdLoadedListener? = null
    private var adMobAdListener: AdListener? = null

    @SuppressLint("MissingPermission")
    private fun createAdMobNative(context:Context, adMobAdUnitId: String) {
        // Only stores the ad; the success notification comes from the AdListener's onAdLoaded.
        adMobNativeListener = NativeAd.OnNativeAdLoadedListener { nativeAd -> adMobNative = nativeAd  }
        adMobAdListener = object: AdListener() {
            override fun onAdClicked() {
                adapterListener?.onAdClicked()
            }

            override fun onAdClosed() {
                adapterListener?.onAdDismissed()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                adapterListener?.onLoadFailed(
                    BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(loadAdError.message)
                )
            }

            override fun onAdImpression() {
                adapterListener?.onAdImpression()
            }

            override fun onAdLoaded() {
                adapterListener?.onLoadSuccess()
            }

            override fun onAdOpened() {
                // An opened ad is reported to the mediation layer as displayed.
                adapterListener?.onAdDisplayed()
            }
        }

        // The casts read the two fields assigned just above, so they are non-null at this point.
        AdLoader.Builder(context, adMobAdUnitId)
            .forNativeAd(adMobNativeListener as NativeAd.OnNativeAdLoadedListener)
            .withAdListener(adMobAdListener as AdListener)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    companion object {
        private val TAG = AdmobNativeAdapter::class.java.simpleName
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {

    }

    override fun render(nativeAdContainer: BellalinNativeAdContainer) {
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinNativeAdapterListener
    ) {
        val adMobAdUnit = AdMobUtils.getAdUnitId(adapterConfig)
        // Only null is rejected here; an empty id is passed on to AdLoader.Builder.
        if (adMobAdUnit == null) {
            listener.onLoadFailed(
                BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig(
                    "AdUnit Id",
                    BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                )
            )
            return
        }
        // The listener is set before the request starts so that every AdListener callback can
        // reach it.
        this.adapterListener = listener
        createAdMobNative(adapterConfig.mContext, adMobAdUnit)
    }
}
