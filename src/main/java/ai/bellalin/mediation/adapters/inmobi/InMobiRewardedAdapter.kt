/*
 * Loads and shows an InMobi interstitial as a Bellalin rewarded ad, and only from ad markup. load
 * checks the placement id and requires markup, stores the listener, builds the interstitial with
 * an event listener that reports to the listener passed to load, and then loads the decoded markup
 * bytes. isReady and show consult the current interstitial. After invalidate drops the
 * interstitial and its event listener, isReady returns false and show goes straight to reporting a
 * display failure through adapterListener.
 */
package ai.bellalin.mediation.adapters.inmobi

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import android.content.Context
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiRewardedAdapter : BellalinBaseRewardedAdapter() {
    companion object {
        private val TAG = InMobiRewardedAdapter::class.java.simpleName
    }

    /**
     * Null until load reaches createInMobiRewarded, and null again after invalidate.
     */
    private var mInMobiRewarded: InMobiInterstitial? = null
    private var mRewardedAdEventListener: InterstitialAdEventListener? = null

    /**
     * Callbacks use the listener passed in, not adapterListener, so they still reach Bellalin after
     * invalidate clears state.
     */
    private fun createInMobiRewarded(context: Context, placementId: Long, listener: BellalinRewardedAdapterListener) {
        mRewardedAdEventListener = object : InterstitialAdEventListener() {
            override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                listener.onAdDismissed()
            }

            override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                listener.onAdDisplayFailed()
            }

            override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                // One InMobi display event produces two Bellalin events, the impression first and
                // then the display.
                listener.onAdImpression()
                listener.onAdDisplayed()
            }

            override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewardsMap: MutableMap<Any, Any>?) {
                // The reward map is passed through unchanged and may be null.
                listener.onRewardsUnlocked(rewardsMap)
            }

            override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                listener.onAdUserLeftApplication()
            }

            override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: MutableMap<Any, Any>?) {
                listener.onAdClicked()
            }

            override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.AdapterError(inMobiAdRequestStatus.message))
            }

            override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                listener.onLoadSuccess()
            }
        }
        mInMobiRewarded = InMobiInterstitial(context, placementId, mRewardedAdEventListener!!)
        // The !! calls hold because both fields were assigned just above in this method.
        mInMobiRewarded!!.setListener(mRewardedAdEventListener!!)
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinRewardedAdapterListener) {
        // When this returns null, the failure has already been reported through listener.
        val placementId = InMobiUtils.getPlacementIdOrFail(adapterConfig, listener) ?: return
        // Unlike the native adapter, a missing markup is rejected before the listener is stored or
        // the interstitial is created, so there is no plain-request path.
        if (adapterConfig.mAdMarkup == null) {
            return listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
        }
        adapterListener = listener
        createInMobiRewarded(adapterConfig.mContext, placementId, listener)
        // Null was excluded above, so only a String markup can load. Any other type fails after
        // the interstitial has already been built.
        when (adapterConfig.mAdMarkup) {
            is String -> {
                val adMarkup = InMobiUtils.getAdMarkup(adapterConfig)
                    ?: return listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
                // getAdMarkup yields Base64-decoded text, and it is re-encoded as UTF-8 bytes for
                // InMobi.
                mInMobiRewarded!!.load(adMarkup.toByteArray(Charsets.UTF_8))
            }
            else -> listener.onLoadFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
        }
    }

    override fun invalidate() {
        super.invalidate()
        mInMobiRewarded = null
        mRewardedAdEventListener = null
    }

    override fun isReady(): Boolean {
        // Returns false when no interstitial exists and otherwise returns InMobi's own readiness.
        return mInMobiRewarded?.isReady() ?: false
    }

    override fun show() {
        // The ad is shown only when it exists and is ready, and the return skips the failure
        // report. Both other cases report display failure through adapterListener rather than
        // through the listener given to load.
        mInMobiRewarded?.let {
            if (it.isReady) {
                it.show()
                return
            }
        }
        adapterListener?.onAdDisplayFailed()
    }
}
