/*
 * Starts native ad requests and reports their outcome to a BellalinNativeAdLoadListener. Each load
 * creates a NativeAd, passing this object to it, keeps it in nativeAds while it is pending and
 * starts it. The success and failure callbacks remove that ad from the list before notifying the
 * listener. destroy destroys whatever is still pending and empties the list.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinNativeAdLoadListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.NativeVideoListenerAdapter
import ai.bellalin.prime.SdkInitializer

import android.content.Context

import java.util.ArrayList

open class BellalinNative@Throws(SdkNotInitializedException::class) constructor(
    context: Context,
    adUnitId: String
) : NativeVideoListenerAdapter() {

    val adUnitId: String
    private val context: Context
    /**
     * Holds only pending requests; each load adds a new one, so several can be pending at once.
     */
    private var nativeAds: ArrayList<NativeAd>
    private var adLoadListener: BellalinNativeAdLoadListener? = null


    //region Constructor and initialization
    init {
        this.adUnitId = adUnitId
        this.context = context
        nativeAds = ArrayList()
        // Checked after the fields are assigned; a failure throws out of construction.
        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.NATIVE.adType)
        }
    }

    companion object {
        private val TAG: String = BellalinNative::class.java.simpleName
        fun getTAG() : String{
            return TAG
        }
    }

    private fun requestAd() {
        val nativeAd = NativeAd(context, adUnitId, this)
        // Added before load starts, so if load reports right away the ad is already in the list
        // for the callback to remove.
        nativeAds.add(nativeAd)
        nativeAd.load()
    }

    fun load() {
        requestAd()
    }


    fun destroy() {
        // Destroys the pending requests, so none of them reports after this, and drops them.
        nativeAds.forEach { it.destroy() }
        nativeAds.clear()
    }

    fun setAdListener(loadListener: BellalinNativeAdLoadListener) {
        adLoadListener = loadListener
    }


    //endregion

    //region nativeVideoAdListener listener callbacks
    override fun onAdLoadSucceeded(ad: NativeAd) {
        // If destroy already cleared the list, the remove does nothing and the listener is still
        // called.
        nativeAds.remove(ad)
        adLoadListener?.onAdLoadSucceeded(ad)

    }

    override fun onAdLoadFailed(ad: NativeAd, status : BellalinAdRequestStatus) {
        nativeAds.remove(ad)
        // The failure callback passes only the status on to the listener, not the ad.
        adLoadListener?.onAdLoadFailed(status)
    }

    //endregion

}
