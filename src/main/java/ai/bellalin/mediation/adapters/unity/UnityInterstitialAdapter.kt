/*
 * Loads and shows a Unity interstitial through the static UnityAds load and show calls, keyed by
 * the placement id from the configuration. load stores the listener and validates the id and
 * Activity. It then saves the id and a weak Activity reference and calls UnityAds.load with a
 * listener that forwards the first load outcome. show needs that stored Activity and id, and maps
 * Unity's show events to the adapter listener. invalidate clears the context reference and both
 * listeners.
 */
package ai.bellalin.mediation.adapters.unity

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener

import android.app.Activity
import android.content.Context

import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import java.lang.ref.WeakReference

class UnityInterstitialAdapter : BellalinBaseInterstitialAdapter() {

    private val TAG = UnityInterstitialAdapter::class.java.simpleName
    private var mAdUnitId: String? = null
    private var mLoadListener: IUnityAdsLoadListener? = null
    private var mShowListener: IUnityAdsShowListener? = null
    /**
     * Weak reference to the Activity. Once it is collected, isReady returns false and show reports
     * a display failure.
     */
    private var mContextRef: WeakReference<Context>? = null
    /**
     * Set by the first load callback. While it is true, later load results are not forwarded.
     */
    private var loadCallbackSent = false

    /**
     * Checks the id first, then the Activity. The first failure sends one onLoadFailed through
     * adapterListener, which load assigns before calling this, and returns false.
     */
    private fun isValidConfiguration(adUnitId: String, adapterConfig: AdapterAdConfiguration): Boolean{
        if (adUnitId.isEmpty()) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "PLACEMENT_ID", KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }
        if (adapterConfig.mContext !is Activity) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Activity Context", KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }
        return true
    }
    override fun invalidate() {
        super.invalidate()
        mContextRef = null
        mLoadListener = null
        mShowListener = null
    }

    override fun isReady(): Boolean {
        // Becomes true once load has stored the id and Activity, as long as the Activity is alive.
        // It does not check whether onUnityAdsAdLoaded has fired. After invalidate it is false
        // because mContextRef is null.
        return mContextRef?.get() != null && mAdUnitId != null
    }

    override fun show() {
        val context = mContextRef?.get()
        if (context == null) {
            LogConfig.logger.log(
                LogConfig.LogLevel.ERROR,
                TAG,
                "Ads require activity context but found null"
            )
            // Reports a display failure and returns without calling UnityAds.show.
            adapterListener?.onAdDisplayFailed()
            return
        }
        mShowListener = object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(
                placementId: String?,
                error: UnityAds.UnityAdsShowError?,
                message: String?
            ) {
                adapterListener?.onAdDisplayFailed()
            }

            // The start of showing is reported both as displayed and as an impression, in that
            // order.
            override fun onUnityAdsShowStart(placementId: String?) {
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }

            override fun onUnityAdsShowClick(placementId: String?) {
                adapterListener?.onAdClicked()
            }

            override fun onUnityAdsShowComplete(
                placementId: String?,
                state: UnityAds.UnityAdsShowCompletionState?
            ) {
                // Completion is reported as a dismissal whatever the completion state.
                adapterListener?.onAdDismissed()
            }
        }
        // The cast holds because load only stores an Activity in mContextRef.
        UnityAds.show(context as Activity,mAdUnitId, mShowListener)
    }

    /**
     * The listener is assigned before validation so that validation failures reach it.
     */
    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinInterstitialAdapterListener
    ) {
        // Set the provided listener
        adapterListener = listener

        // Extract and validate unit ID from configuration parameters
        val adUnitId = UnityMediationUtils.getAdUnitId(adapterConfig)
        // On failure, load returns before the id or context is stored.
        if (!isValidConfiguration(adUnitId, adapterConfig)) {
            return
        }

        // Store the validated unit ID
        mAdUnitId = adUnitId

        // Extract the context
        mContextRef = WeakReference(adapterConfig.mContext as Activity)

        // Set up the load listener
        mLoadListener = object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    adapterListener?.onLoadSuccess()
                }
            }

            // Unity's message becomes the AdapterError text. The placement id and the error value
            // are not forwarded.
            override fun onUnityAdsFailedToLoad(
                placementId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?
            ) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    adapterListener?.onLoadFailed(AdapterAdRequestStatus.AdapterError(message))
                }
            }
        }

        // Load the Interstitial ad
        UnityAds.load(adUnitId, mLoadListener)
    }
}
