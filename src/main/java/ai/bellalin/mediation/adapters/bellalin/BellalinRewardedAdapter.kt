/*
 * Loads a rewarded ad into a FullScreenAdController built from the Activity in the ad
 * configuration, and relays the controller's events to the listener given to load. load first
 * validates the markup and context, then stores the Activity weakly and the listener, and only
 * then calls loadAd. loadAd creates the controller, attaches an AdEventAdapter and renders the
 * markup. isReady and show delegate to that controller, and invalidate destroys it, so both do
 * nothing useful before a load or after invalidate.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdEventAdapter
import ai.bellalin.rendering.FullScreenAdController
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener

import android.app.Activity

import java.lang.ref.WeakReference

/**
 * Bridges a FullScreenAdController to the Bellalin rewarded adapter contract. Every controller event
 * is forwarded to adapterListener.
 */
class BellalinRewardedAdapter : BellalinBaseRewardedAdapter() {
    private val tag = "BellalinRewardedAdapter"
    /**
     * Created by loadAd. It is null before the first load and after invalidate, and isReady and
     * show both read it.
     */
    private var ad: FullScreenAdController? = null
    /**
     * Holds the Activity weakly. If it has been collected before loadAd runs, loadAd reports a
     * Context failure instead of building a controller.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var adListener: AdEventAdapter<FullScreenAdController>? = null

    /**
     * Checks the markup for null first and then checks that the context is an Activity. The first
     * failing check sends one onLoadFailed to the passed listener and returns false. For example,
     * a null markup with a non-Activity context reports only InvalidAdMarkup.
     */
    fun validateConfig(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ): Boolean {
        return if (adapterConfig.mAdMarkup == null) {
            listener.onLoadFailed(
                    AdapterAdRequestStatus.InvalidAdMarkup(
                        "Ad mark up is empty"
                    )
            )
            false
        } else if (adapterConfig.mContext !is Activity) {
            listener.onLoadFailed(
                    AdapterAdRequestStatus.InvalidAdapterConfig(
                        "Context",
                        KEYNAMESTATUS.INVALID_KEY
                    )
            )
            false
        } else {
            true
        }
    }

    /**
     * super runs first. Clearing ad afterwards makes isReady return false and show a no-op until
     * another load.
     */
    override fun invalidate() {
        super.invalidate()
        ad?.destroy()
        adListener = null
        ad = null
    }

    override fun isReady(): Boolean {
        // Returns false when no controller exists.
        return ad?.isReady() ?: false
    }

    override fun show() {
        LogConfig.logger.logWithThrowable(
            tag,
            "show called"
        )
        // Does nothing if load never created a controller.
        ad?.launchActivity()
    }

    private fun loadAd(adapterConfig: AdapterAdConfiguration) {
        // Reads the Activity back from activityRef. The let branch runs only while it is still
        // alive.
        activityRef?.get()?.let { activity ->
            ad = FullScreenAdController(activity)
            adListener = object : AdEventAdapter<FullScreenAdController>() {
                override fun onAdLoadSucceeded(ad: FullScreenAdController?) {
                    // Load results go to adapterListener, which load assigns before calling
                    // loadAd.
                    adapterListener!!.onLoadSuccess()
                }

                override fun onAdLoadFailed(ad: FullScreenAdController?, status: String) {
                    // The controller's failure text is wrapped as an S2SRenderError.
                    adapterListener!!.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
                }

                override fun onAdDisplayed(ad: FullScreenAdController?) {
                    adapterListener?.onAdDisplayed()
                }

                override fun onAdDismissed(ad: FullScreenAdController?) {
                    adapterListener?.onAdDismissed()
                }

                override fun onAdDisplayFailed(ad: FullScreenAdController?) {
                    adapterListener?.onAdDisplayFailed()
                }

                override fun onUserRewarded(
                    params: Map<Any, Any>?,
                    ad: FullScreenAdController?) {
                    // Reward params are passed on unchanged and may be null.
                    adapterListener?.onRewardsUnlocked(params)
                }

                override fun onAdImpressed(ad: FullScreenAdController?) {
                    adapterListener?.onAdImpression()
                }

                // The click params are not forwarded.
                override fun onAdClicked(ad: FullScreenAdController?, params: Map<Any?, Any?>) {
                    adapterListener?.onAdClicked()
                }

                override fun onUserLeftApplication(ad: FullScreenAdController?) {
                    adapterListener?.onAdUserLeftApplication()
                }
            }
            // The event adapter is attached before renderAd, so events raised while rendering
            // reach it.
            ad!!.setListener(adListener)
            // The markup !! relies on validateConfig having rejected a null markup.
            ad!!.renderAd(adapterConfig.mAdMarkupType, adapterConfig.mAdMarkup!!)
        } ?: kotlin.run {
            // Runs when activityRef is null or its Activity has been collected. The failure reuses
            // the same Context status as validateConfig.
            LogConfig.logger.log(
                LogConfig.LogLevel.ERROR,
                tag,
                "Activity is not being passed correctly"
            )
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Context",
                    KEYNAMESTATUS.INVALID_KEY
                )
            )
        }
    }

    override fun load(
        adapterConfig: AdapterAdConfiguration,
        listener: BellalinRewardedAdapterListener
    ) {
        if (!validateConfig(
                adapterConfig,
                listener
            )
        ) {
            return
        }
        // validateConfig has already confirmed that mContext is an Activity, so the cast holds.
        activityRef = WeakReference(adapterConfig.mContext as Activity)
        // The listener is stored before loadAd because the event adapter and the failure branch
        // read adapterListener.
        adapterListener = listener
        loadAd(adapterConfig)
    }
}
