/*
 * Loads a Unity banner sized and placed from the ad configuration, and exposes the resulting
 * BannerView to Bellalin. load stores the listener and validates the placement id, size and
 * Activity. It then builds the BannerView, attaches a BannerView.IListener and starts loading. The
 * listener relays clicks, leave-application and the first load outcome. getBannerView returns the
 * view made by load, or null before load or after invalidate, which destroys it.
 */
package ai.bellalin.mediation.adapters.unity

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter

import android.app.Activity
import android.view.View

import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class UnityBannerAdapter : BellalinBaseBannerAdapter() {
    private var mBannerView: BannerView? = null
    private var mAdUnitId: String? = null
    private var mLoadListener: BannerView.IListener? = null
    /**
     * Set by whichever load callback fires first. While it is true, later loaded or failed
     * callbacks are not forwarded.
     */
    private var loadCallbackSent = false

    /**
     * Returning true leaves impression tracking to Bellalin. The banner listener forwards no
     * impression event.
     */
    override fun shouldHandleImpressionByBellalin(): Boolean {
        return true
    }

    /**
     * Checks run in order: id, then size, then Activity. The first failure sends a single
     * onLoadFailed through adapterListener and returns false, so load assigns that listener
     * beforehand. For example, an empty id with a missing size reports only PLACEMENT_ID.
     */
    private fun isValidConfiguration(adUnitId: String, adapterConfig: AdapterAdConfiguration): Boolean {
        if (adUnitId.isEmpty()) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "PLACEMENT_ID", KEYNAMESTATUS.INVALID_KEY
                )
            )
            return false
        }
        // Rejects a null size or a non-positive dimension. For example, 320x0 fails here.
        if (adapterConfig.mAdSize == null ||
            adapterConfig.mAdSize!!.width <= 0 ||
            adapterConfig.mAdSize!!.height <= 0) {
            adapterListener?.onLoadFailed(
                AdapterAdRequestStatus.InvalidAdapterConfig(
                    "Banner Size",
                    KEYNAMESTATUS.INVALID_KEY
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
    override fun getBannerView(): View? {
        return mBannerView
    }
    /**
     * The view is destroyed and nulled, so getBannerView returns null afterwards.
     */
    override fun invalidate() {
        super.invalidate()
        mBannerView?.destroy()
        mBannerView = null
        mLoadListener =  null
    }
    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        // Set the provided listener
        adapterListener = listener

        // Extract and validate unit ID from configuration parameters
        val adUnitId = UnityMediationUtils.getAdUnitId(adapterConfig)
        // On failure, load returns before storing the id or building a view.
        if (!isValidConfiguration(adUnitId, adapterConfig)) {
            return
        }

        // Store the validated unit ID
        mAdUnitId = adUnitId

        // Set up the banner view listeners
        mLoadListener = object : BannerView.IListener {
            override fun onBannerClick(bv: BannerView?) {
                adapterListener?.onAdClicked()
            }

            // info may be null, in which case the reported error message is null too.
            override fun onBannerFailedToLoad(bv: BannerView?, info: BannerErrorInfo?) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    adapterListener?.onLoadFailed(AdapterAdRequestStatus.AdapterError(info?.errorMessage))
                }
            }

            override fun onBannerLeftApplication(bv: BannerView?) {
                adapterListener?.onAdUserLeftApplication()
            }

            override fun onBannerLoaded(bv: BannerView?) {
                if (!loadCallbackSent) {
                    loadCallbackSent = true
                    adapterListener?.onLoadSuccess()
                }
            }
        }

        // Extract the context
        val context = adapterConfig.mContext as Activity

        // Extract and convert the banner size parameters
        val size = UnityBannerSize( adapterConfig.mAdSize!!.width, adapterConfig.mAdSize!!.height)

        // Create the banner view and setting the retrieved data
        mBannerView = BannerView(context, adUnitId, size)
        // The listener is attached before load() is called, so load callbacks reach it. The
        // UnityBannerSize is taken straight from mAdSize, whose non-null, positive width and
        // height were already checked.
        mBannerView!!.setListener(mLoadListener)

        // Load the banner
        mBannerView!!.load()
    }
}
