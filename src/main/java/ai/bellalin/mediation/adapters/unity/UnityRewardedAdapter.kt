/*
 * Adapts Unity rewarded ads to the mediation SDK's rewarded adapter contract. load records the
 * listener, validates the placement id and Activity context, stores them, then asks Unity to load
 * with a listener that forwards only the first load outcome. show depends on that stored state: it
 * builds a show listener that turns Unity's click, start, completion and failure callbacks into
 * adapter events, and hands the weakly held Activity to UnityAds.show. invalidate drops the
 * context and both Unity listeners, after which isReady reports false and show fails.
 */
package ai.bellalin.mediation.adapters.unity

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.mediation.adapters.unity.UnityMediationUtils.ACTIVITY_CONTEXT
import ai.bellalin.mediation.adapters.unity.UnityMediationUtils.PLACEMENT_ID
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener

import android.app.Activity
import android.content.Context

import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import java.lang.ref.WeakReference

class UnityRewardedAdapter : BellalinBaseRewardedAdapter() {
    private var mAdUnitId: String? = null
    private var mContextRef: WeakReference<Context>? = null
    private var mLoadListener: IUnityAdsLoadListener? = null
    private var mShowListener: IUnityAdsShowListener? = null
    private val TAG = UnityRewardedAdapter::class.java.simpleName

    // Ensures the load result is reported to the listener only once
    private var loadCallbackSent = false

    /**
     * Reports the first failing check through adapterListener and returns false; the empty-id
     * check runs first, so a config missing both the id and an Activity reports only the placement
     * key.
     */
    private fun isValidConfiguration(adUnitId: String, adapterConfig: AdapterAdConfiguration): Boolean {
        if (adUnitId.isEmpty()) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    PLACEMENT_ID, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }
        if (adapterConfig.mContext !is Activity) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    ACTIVITY_CONTEXT, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY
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

    /**
     * Becomes true as soon as load passes validation, not when Unity confirms the fill, and turns
     * false once the Activity is collected or invalidate runs.
     */
    override fun isReady(): Boolean {
        val context = mContextRef?.get()
        return context != null && mAdUnitId != null
    }

    override fun show() {
        val context: Context? = mContextRef?.get()
        if (context == null) {
            LogConfig.logger.log(
                LogConfig.LogLevel.ERROR, TAG,
                "Ads require activity context but found null"
            )
            adapterListener?.onAdDisplayFailed()
            return
        }

        mShowListener = object : IUnityAdsShowListener {
            override fun onUnityAdsShowClick(placementId: String?) {
                adapterListener?.onAdClicked()
            }

            override fun onUnityAdsShowComplete(
                placementId: String?,
                showCompletionState: UnityAds.UnityAdsShowCompletionState?
            ) {
                // The reward is unlocked only for COMPLETED; a skipped show still reaches
                // onAdDismissed below, so dismissal is reported in every completion state.
                if (showCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    adapterListener?.onRewardsUnlocked(
                        null
                    )
                }
                adapterListener?.onAdDismissed()
            }

            override fun onUnityAdsShowFailure(
                placementId: String?,
                error: UnityAds.UnityAdsShowError?,
                message: String?
            ) {
                adapterListener?.onAdDisplayFailed()
            }

            // A show start counts as both the display and the impression.
            override fun onUnityAdsShowStart(placementId: String?) {
                adapterListener?.onAdDisplayed()
                adapterListener?.onAdImpression()
            }
        }
        // The cast holds because load only stores a context that passed the Activity check.
        UnityAds.show(context as Activity?, mAdUnitId, mShowListener)
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ) {
        // Set before validation so that isValidConfiguration can report its failure to this
        // listener.
        adapterListener = listener
        val adUnitId: String = UnityMediationUtils.getAdUnitId(adapterConfig)
        if (!isValidConfiguration(adUnitId, adapterConfig)) {
            return
        }
        mAdUnitId = adUnitId
        // Held weakly so the adapter does not keep the Activity alive; show and isReady see null
        // once it is collected.
        mContextRef = WeakReference(adapterConfig.mContext as Activity)
        mLoadListener = object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    listener.onLoadSuccess()
                }
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?
            ) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    // Only Unity's message text is passed on; the error code is not included.
                    listener.onLoadFailed(AdapterAdRequestStatus.AdapterError(message))
                }
            }
        }
        UnityAds.load(adUnitId, mLoadListener)
    }
}
