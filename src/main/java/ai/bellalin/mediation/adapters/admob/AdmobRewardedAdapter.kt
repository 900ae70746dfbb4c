/*
 * Wraps a Google Mobile Ads rewarded ad so it works as a rewarded adapter for the mediation layer.
 * load checks the ad unit id and the Activity, keeps the listener and a weak Activity reference,
 * then builds both callbacks and requests an ad. When the ad loads, the load callback stores it
 * and attaches the full-screen callback. show presents the stored ad and passes on the reward,
 * while the callbacks send lifecycle events to adapterListener. load has to run before show, and
 * invalidate clears all of this shared state.
 */
package ai.bellalin.mediation.adapters.admob

import ai.bellalin.core.LogConfig
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.lang.ref.WeakReference

class AdmobRewardedAdapter : BellalinBaseRewardedAdapter() {

    /**
     * Held weakly so the adapter does not keep the Activity alive; once it is collected, both show
     * and createRewardedAd take their failure branches.
     */
    private var context: WeakReference<Activity>? = null
    /**
     * Non-null only between a successful load and the first show, and isReady reports exactly
     * that.
     */
    private var adMobRewarded: RewardedAd? = null
    private var adMobRewardedAdEventListener: FullScreenContentCallback? = null
    private var adLoadCallback: RewardedAdLoadCallback? = null

    /**
     * Drops the Activity, the loaded ad and both callbacks, so isReady returns false until a new
     * load succeeds.
     */
    override fun invalidate() {
        super.invalidate()
        context = null
        adMobRewarded = null
        adMobRewardedAdEventListener = null
        adLoadCallback = null
    }

    override fun isReady(): Boolean {
        return adMobRewarded != null
    }

    override fun show() {
        if (adMobRewarded == null || context?.get() == null) {
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, TAG, "Either AdMob Rewarded instance not created or it is not ready")
            adapterListener?.onAdDisplayFailed()
            return
        }
        // The reward handler turns the reward into a one-entry map with the amount wrapped in
        // braces: type coins with amount 5 gives coins mapped to the string {5}.
        adMobRewarded!!.show(context!!.get()!!) {
            adapterListener?.onRewardsUnlocked(mutableMapOf(it.type to "{${it.amount}}"))
        }
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinRewardedAdapterListener) {
        val adMobAdUnit = AdMobUtils.getAdUnitId(adapterConfig)

        // Failures are reported on the passed listener because adapterListener has not been set
        // yet at this point.
        if (!validateConfigs(adMobAdUnit, adapterConfig, listener)) {
            return
        }

        adapterListener = listener
        // The cast cannot fail because validateConfigs has already rejected any context that is
        // not an Activity.
        context = WeakReference(adapterConfig.mContext as Activity)

        createRewardedAd(adMobAdUnit!!)
    }

    private fun createFullScreenContentCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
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
                // Clearing the ad once it shows makes it single use: isReady turns false, and a
                // new load is needed before the next show.
                adMobRewarded = null
            }

            override fun onAdClicked() {
                adapterListener?.onAdClicked()
            }
        }
    }

    private fun createAdLoadListener(): RewardedAdLoadCallback {
        return object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                adMobRewarded = null
                adapterListener?.onLoadFailed(AdapterAdRequestStatus.AdapterError(loadAdError.message))
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                adMobRewarded = rewardedAd
                // The full-screen callback was created in createRewardedAd before the request
                // started, so it is already set when this runs.
                adMobRewarded!!.fullScreenContentCallback = adMobRewardedAdEventListener
                adapterListener?.onLoadSuccess()
            }
        }
    }

    private fun createRewardedAd(adMobAdUnit: String) {
        adMobRewardedAdEventListener = createFullScreenContentCallback()
        adLoadCallback = createAdLoadListener()
        val adRequest = AdRequest.Builder().build()

        // The Activity may have been collected by now; if so, no request is sent and the failure
        // is reported as an invalid Context config.
        if (context != null && context!!.get() != null)
            RewardedAd.load(context!!.get()!!, adMobAdUnit, adRequest, adLoadCallback!!)
        else {
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, TAG, "Activity is not being passed correctly")
            adapterListener?.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig("Context", AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
        }
    }

    private fun validateConfigs(adMobAdUnit: String?, adapterConfig: AdapterAdConfiguration, listener: BellalinRewardedAdapterListener): Boolean {
        // The checks run in order, so a missing ad unit id is reported before a bad context, and
        // only the first failure reaches the listener.
        if (adMobAdUnit.isNullOrEmpty()) {
            listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig("AdUnit Id", AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }

        if (adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig("Context", AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }

        return true
    }

    companion object {
        private val TAG = AdmobRewardedAdapter::class.java.simpleName
    }
}
