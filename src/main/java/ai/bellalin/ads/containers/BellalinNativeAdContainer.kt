/*
 * A FrameLayout that hosts a NativeAd, after the app registers child view ids for the ad's
 * elements. setNativeAd recycles any previous ad, installs a forwarding listener on the new ad and
 * asks it to render into this container. Ad events reach the app only through the listener given
 * to setNativeAdListener, which is read at each event, so it may be set before or after
 * setNativeAd. destroy detaches and destroys the ad and clears every id.
 */
package ai.bellalin.ads.containers

import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.NativeAd
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.SdkInitializer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import java.util.HashMap

class BellalinNativeAdContainer : FrameLayout {
    /**
     * Holds the ad most recently passed to setNativeAd. It is null before that and after destroy.
     */
    private var nativeAd: NativeAd? = null
    private var context: Context? = null
    /**
     * Each view id stays null until its setter is called, and destroy resets it to null.
     */
    var titleViewId: Int? = null
        private set
    var iconViewId: Int? = null
        private set
    var ratingViewId: Int? = null
        private set
    /**
     * JvmName makes the Java getter getCTAViewId, matching setCTAViewId, instead of the default
     * getCtaViewId.
     */
    @get:JvmName("getCTAViewId")
    var ctaViewId: Int? = null
        private set
    var descriptionViewId: Int? = null
        private set
    var sponsoredViewId: Int? = null
        private set
    var adChoicesViewId: Int? = null
        private set
    var mediaViewId: Int? = null
        private set
    private var nativeAdListener: BellalinNativeAdListener? = null

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context) : super(context) {
        // can throw SdkNotInitializedException
        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.NATIVE.adType)
        }
        this.context = context
    }

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        // can throw SdkNotInitializedException
        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.NATIVE.adType)
        }
    }

    fun getNativeAd(): NativeAd? = nativeAd

    fun setNativeAd(nativeAd: NativeAd) {
        // This runs while the field still points at the previous ad, so that ad, if any, gets this
        // container through its recycle before being replaced.
        recycle()
        this.nativeAd = nativeAd
        // This replaces any listener already on the ad. The forwarder reads nativeAdListener at
        // each call, so a later setNativeAdListener still takes effect.
        nativeAd.setAdListener(object : BellalinNativeAdListener() {
            override fun onAdClicked(params: HashMap<String, Any>) {
                nativeAdListener?.onAdClicked(params)
            }

            override fun onAdImpression(bellalinAdData: BellalinAdData?) {
                nativeAdListener?.onAdImpression(bellalinAdData)
            }

            override fun onUserLeftApplication() {
                nativeAdListener?.onUserLeftApplication()
            }

            override fun onVideoStarted() {
                nativeAdListener?.onVideoStarted()
            }

            override fun onVideoResumed() {
                nativeAdListener?.onVideoResumed()
            }

            override fun onVideoPaused() {
                nativeAdListener?.onVideoPaused()
            }

            override fun onVideoCompleted() {
                nativeAdListener?.onVideoCompleted()
            }
        })
        nativeAd.render(this)
    }

    fun setNativeAdListener(nativeAdListener: BellalinNativeAdListener) {
        this.nativeAdListener = nativeAdListener
    }

    fun setTitleViewId(id: Int) {
        titleViewId = id
    }

    fun setIconViewId(id: Int) {
        iconViewId = id
    }

    fun setRatingViewId(id: Int) {
        ratingViewId = id
    }

    fun setCTAViewId(id: Int) {
        ctaViewId = id
    }

    fun setDescriptionViewId(id: Int) {
        descriptionViewId = id
    }

    fun setSponsoredViewId(id: Int) {
        sponsoredViewId = id
    }

    fun setAdChoicesViewId(id: Int) {
        adChoicesViewId = id
    }

    fun setMediaViewId(id: Int) {
        mediaViewId = id
    }

    /**
     * Does nothing when no ad is set. Otherwise it hands this container to the ad's recycle, which
     * reattaches it through the ad's loader.
     */
    fun recycle() {
        nativeAd?.recycle(this)
    }

    fun destroy() {
        // Recycling must come before nativeAd is cleared, because recycle reads that field and
        // would otherwise do nothing.
        recycle()
        nativeAd?.destroy()
        // Clearing the reference makes later recycle or destroy calls no-ops until setNativeAd is
        // called again.
        nativeAd = null
        titleViewId = null
        iconViewId = null
        ratingViewId = null
        ctaViewId = null
        descriptionViewId = null
        sponsoredViewId = null
        adChoicesViewId = null
        mediaViewId = null
    }
}
