/*
 * Wraps an InterstitialAdapter for one ad unit. Construction checks that the SDK is ready, then
 * gives the adapter the id, the context and an InterstitialCallbacks relay. load, show, isAdReady,
 * destroy and bellalinAdData all delegate straight to the adapter. Events come back through the
 * relay, which forwards each one to the listener set with setAdListener, or drops it when none is
 * set.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.InterstitialAdapter
import ai.bellalin.prime.SdkInitializer

import android.content.Context

import java.lang.ref.WeakReference
import java.util.HashMap

class BellalinInterstitial @Throws(SdkNotInitializedException::class) constructor(
    context: Context,
    adUnitId: String
) {

    val adUnitId: String
    private val context: Context
    private val interstitialAdAdapter: InterstitialAdapter
    private val callbacks: InterstitialCallbacks
    /**
     * Its initializer runs before the init block below, because property initializers and init
     * blocks run in declaration order.
     */
    private var adListener: BellalinInterstitialAdListener? = null

    /**
     * Computed on every read, not cached.
     */
    val bellalinAdData: BellalinAdData?
        get() = interstitialAdAdapter.getAdData()


    /**
     * Each override forwards its arguments unchanged to the listener of the ad it receives and
     * does nothing more.
     */
    class InterstitialCallbacks(var interstitialRef: WeakReference<BellalinInterstitial>) :
        BellalinInterstitialAdListener() {

        // A null rewards map is passed on as null.
        override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) {
            ad.adListener?.onRewardsUnlocked(ad, rewards)
        }

        override fun onAdLoadSucceeded(ad: BellalinInterstitial) {
            ad.adListener?.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinInterstitial, status : BellalinAdRequestStatus) {
            ad.adListener?.onAdLoadFailed(ad, status = status)
        }

        override fun onAdDisplayed(ad: BellalinInterstitial) {
            ad.adListener?.onAdDisplayed(ad)
        }


        override fun onAdClicked(ad: BellalinInterstitial, params:HashMap<String, Any>) {
            ad.adListener?.onAdClicked(ad, params)
        }

        override fun onAdImpression(ad: BellalinInterstitial, adData : BellalinAdData?) {
            ad.adListener?.onAdImpression(ad, adData)
        }

        override fun onUserLeftApplication(ad: BellalinInterstitial) {
            ad.adListener?.onUserLeftApplication(ad)
        }


        override fun onAdDisplayFailed(ad: BellalinInterstitial) {
            ad.adListener?.onAdDisplayFailed(ad)
        }

        override fun onAdDismissed(ad: BellalinInterstitial) {
            ad.adListener?.onAdDismissed(ad)
        }

    }

    fun setAdListener(adListener: BellalinInterstitialAdListener) {
        // Replaces any earlier listener.
        this.adListener = adListener
    }

    fun load() {
        interstitialAdAdapter.load()
    }



    fun destroy() {
        interstitialAdAdapter.destroy()
    }

    fun show() {
        // No readiness check is made here; callers can use isAdReady before calling show.
        interstitialAdAdapter.show()
    }


    //region Constructor and initialization
    init {
        this.adUnitId = adUnitId
        this.context = context

        // Created before the readiness check; the adapter's init is reached only after it passes.
        interstitialAdAdapter = InterstitialAdapter()
        callbacks = InterstitialCallbacks(WeakReference(this))

        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.INTERSTITIAL.adType)
        }
        // The adapter gets the same context and id that were stored above.
        interstitialAdAdapter.init(adUnitId, context, callbacks)
    }
    //endregion


    fun isAdReady(): Boolean {
        return interstitialAdAdapter.isAdReady()
    }

}
