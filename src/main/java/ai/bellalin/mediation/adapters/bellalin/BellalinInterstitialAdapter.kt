/*
 * Loads a full-screen ad from supplied markup through a FullScreenAdController and passes its
 * events on to the adapter listener. load validates the configuration, then stores a weak
 * reference to the Activity and the listener. renderAd then creates the controller, attaches a
 * forwarding AdEventAdapter and starts rendering. isReady and show act only on that controller, so
 * before a load has created one, isReady returns false and show does nothing. invalidate destroys
 * the controller and clears the references.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdEventAdapter
import ai.bellalin.rendering.FullScreenAdController
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import android.app.Activity
import java.lang.ref.WeakReference

class BellalinInterstitialAdapter : BellalinBaseInterstitialAdapter() {
    private val tag = BellalinInterstitialAdapter::class.java.simpleName

    /**
     * Weak so the Activity can be collected; renderAd checks that it still resolves.
     */
    private var activityRef : WeakReference<Activity>? = null

    private var interstitialAd: FullScreenAdController? = null
    private var adListener: AdEventAdapter<FullScreenAdController>? = null

    override fun isReady() : Boolean{
        // False when no controller exists, as before load or after invalidate; otherwise it is
        // whatever the controller reports.
        return interstitialAd?.isReady() ?: false
    }

    override fun show() {
        LogConfig.logger.logWithThrowable(tag, "show called")
        // Does nothing when no controller has been created.
        interstitialAd?.launchActivity()
    }

    override fun invalidate() {
        super.invalidate()
        activityRef = null
        interstitialAd?.destroy()
        interstitialAd = null
        adListener = null
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) {
        if (!validateConfig(adapterConfig,listener)) {
            return
        }
        // The cast holds because validateConfig rejected any context that is not an Activity.
        activityRef = WeakReference(adapterConfig.mContext as Activity)
        this.adapterListener = listener
        renderAd(adapterConfig)
    }

    private fun renderAd(adapterConfig: AdapterAdConfiguration) {
        // Null if the Activity was collected after load stored it; that case is reported as an
        // invalid Context key.
        val activity = activityRef?.get()
        if (activity == null) {
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, tag, BellalinAdapterUtils.INVALID_ACTIVITY_CONTEXT)
            adapterListener?.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig(BellalinAdapterUtils.CONTEXT, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return
        }
        interstitialAd = FullScreenAdController(activity)
        adListener = object : AdEventAdapter<FullScreenAdController>() {
            override fun onAdClicked(ad: FullScreenAdController?, params: Map<Any?, Any?>) {
                adapterListener?.onAdClicked()
            }

            override fun onAdDismissed(ad: FullScreenAdController?) {
                adapterListener?.onAdDismissed()
            }

            override fun onAdDisplayFailed(ad: FullScreenAdController?) {
                adapterListener?.onAdDisplayFailed()
            }

            override fun onAdDisplayed(ad: FullScreenAdController?) {
                adapterListener?.onAdDisplayed()
            }

            override fun onAdImpressed(ad: FullScreenAdController?) {
                adapterListener?.onAdImpression()
            }

            override fun onAdLoadFailed(ad: FullScreenAdController?, status: String) {
                // These two callbacks use !! and throw if adapterListener is null, while the
                // others skip the call.
                adapterListener!!.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
            }

            override fun onAdLoadSucceeded(ad: FullScreenAdController?) {
                adapterListener!!.onLoadSuccess()
            }

            override fun onUserLeftApplication(ad: FullScreenAdController?) {
                adapterListener?.onAdUserLeftApplication()
            }
        }
        // Attached before rendering starts so load results raised during renderAd reach the
        // listener.
        interstitialAd!!.setListener(adListener)
        // The !! on the markup holds because validateConfig rejected null markup.
        interstitialAd!!.renderAd(adapterConfig.mAdMarkupType, adapterConfig.mAdMarkup!!)
    }

    /**
     * Checks markup first, then context, and stops at the first failure. There is no size check,
     * and a non-Activity context is reported under the Context key.
     */
    private fun validateConfig(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) : Boolean {
        if (adapterConfig.mAdMarkup == null) {
            listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdMarkup("Ad mark up is empty"))
            return false
        }
        if (adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(AdapterAdRequestStatus.InvalidAdapterConfig(BellalinAdapterUtils.CONTEXT, AdapterAdRequestStatus.KEYNAMESTATUS.INVALID_KEY))
            return false
        }
        return true
    }
}
