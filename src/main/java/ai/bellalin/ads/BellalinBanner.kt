/*
 * Shows a banner ad inside a RelativeLayout and hands loading, refresh and child-view tracking to
 * a BannerAdController. Each constructor first checks that the SDK is ready. It then records the
 * ad unit id and calls initialize, which installs the hierarchy listener and passes the controller
 * the id, the context and a BannerCallbacks relay. The size comes from setBannerSize or, on
 * attach, from layout params with a positive width and height, possibly after a later layout pass;
 * load passes whatever size is known at that moment. Attach and detach register or unregister
 * activity callbacks and resume or cancel refresh, and destroy drops the listener before tearing
 * down the controller.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.InValidAdUnitIdException
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.core.AdSettings
import ai.bellalin.core.LogConfig
import ai.bellalin.prime.AdType
import ai.bellalin.prime.BannerAdController
import ai.bellalin.prime.SdkInitializer

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Both constructors throw before assigning adUnitId when setup fails, so any banner that was built
 * has a non-null adUnitId.
 */
class BellalinBanner : RelativeLayout {

    //region Class constants, public properties, private data members
    var adUnitId: String? = null
        private set
    private val tag: String = BellalinBanner::class.java.simpleName
    /**
     * Unset until setBannerSize runs, or updateBannerSize runs while layoutParams is non-null;
     * reading it through getAdSize before then throws UninitializedPropertyAccessException, while
     * adSizeOrNull returns null instead.
     */
    private lateinit var mAdSize: AdSize

    /**
     * The size, or null while none has been set.
     */
    internal val adSizeOrNull: AdSize?
        get() = if (::mAdSize.isInitialized) mAdSize else null
    /**
     * Target of every event relayed by BannerCallbacks; while it is null, before setAdListener or
     * after destroy, the safe calls drop the events.
     */
    private var adListener: BellalinBannerAdListener? = null

    enum class AnimationType {

        /** Turn animations off */
        ANIMATION_OFF,

        SLIDE_FROM_LEFT,

        SLIDE_FROM_RIGHT,

        FLIP
    }

    //endregion


    //region Member variables and callbacks
    private val adManager: BannerAdController
    /**
     * The callbacks hold only weak references to this banner and the controller, so the relay by
     * itself keeps neither of them alive.
     */
    private val callbacks: BannerCallbacks
    /**
     * Assigned only after the SDK check passes, and read with !! in initialize, which each
     * constructor calls after this assignment.
     */
    private var context: Context? = null
    var animationType = AnimationType.ANIMATION_OFF

    //endregion


    //region Constructor and initialization
    @Throws(SdkNotInitializedException::class)

    constructor(context: Context, adUnitId: String) : super(context) {
        // Created before the readiness check, so they exist even when the constructor then throws;
        // the controller's init is reached only after the check passes.
        adManager = BannerAdController(WeakReference(this))
        callbacks = BannerCallbacks(WeakReference(this), WeakReference(adManager))

        // On failure, context and adUnitId are never assigned and initialize never runs.
        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.BANNER.adType)
        }
        this.context = context
        this.adUnitId = adUnitId
        // This must come after the context assignment, because initialize reads context with !!.
        initialize(adUnitId)
    }

    /**
     * BellalinBanner constructor for use with the inflater,
     * using the adUnitId value present in the xml layout.
     *
     */
    @Throws(SdkNotInitializedException::class, InValidAdUnitIdException::class)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adManager = BannerAdController(WeakReference(this))
        callbacks = BannerCallbacks(WeakReference(this), WeakReference(adManager))


        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.BANNER.adType)
        }

        // A null attribute set and a missing attribute are handled alike: an error log followed by
        // InValidAdUnitIdException.
        if (attrs == null) {
            LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "Attribute to get AdUnit is missing in XML")
            throw InValidAdUnitIdException()
        }
        // Only an adUnitId attribute in the library's own namespace is read; the same name under
        // any other namespace yields null.
        val plIdAttr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/ai.bellalin.ads", "adUnitId")
        if (plIdAttr == null) {
            LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "Attribute to get AdUnit is missing in XML")
            throw InValidAdUnitIdException()
        }

        // Null means a malformed value, which parseAdUnitId has already logged.
        val adUnitIdFromXml = parseAdUnitId(plIdAttr)
        if (adUnitIdFromXml == null) {
            throw InValidAdUnitIdException()
        }

        this.context = context
        this.adUnitId = adUnitIdFromXml
        initialize(adUnitIdFromXml)
    }

    /**
     * Trims the value, checks its first seven characters against "adUnit-" ignoring case, and
     * returns the rest trimmed again; for example " ADUNIT-42 " gives "42". Only the prefix is
     * checked, so any remainder is returned as it is.
     */
    private fun parseAdUnitId(placementIdAttribute: String): String? {
        try {
            val trimmedPlacementId = placementIdAttribute.trim()
            val placementIdPrefix = trimmedPlacementId.substring(0, "adUnit-".length)

            // Matches the adUnit id prefix in a case insensitive way
            if (!("adUnit-".equals(placementIdPrefix, ignoreCase = true))) {
                LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "AdUnit id value supplied in XML layout is not valid. Please make sure adUnit id is in adUnit-0123456789 format.")
                LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "Invalid AdUnit id: $placementIdAttribute")
                return null
            }
            // The second trim means "adUnit- 99" also yields "99".
            return trimmedPlacementId.substring("adUnit-".length, trimmedPlacementId.length).trim()
        } catch (e: StringIndexOutOfBoundsException) {
            LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "AdUnit id value supplied in XML layout is not valid. Please make sure adUnit id is in plid-0123456789 format.")
            LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "Invalid adUnit id: $placementIdAttribute")
            return null
        }

    }

    /**
     * Starts initializing the BellalinBanner.
     * This method is invoked from both form of the parameterized constructors.
     */
    private fun initialize(adUnitId: String) {
        // Installed before the controller's init, so any child added from that call on reaches the
        // controller. Property initializers run before either constructor body, so
        // hierarchyListener is already set here.
        setOnHierarchyChangeListener(hierarchyListener)
        adManager.init(adUnitId, context!!, callbacks)
    }

    /**
     * Forwards banner ad events to the listener set on the banner
     */


    internal class BannerCallbacks(var bannerRef: WeakReference<BellalinBanner>, var adManager: WeakReference<BannerAdController>) : BellalinBannerAdListener() {

        /**
         * Only a successful load does extra work: the app listener runs first, then the
         * controller, if the weak reference still reaches it, refreshes its views.
         */
        override fun onAdLoadSucceeded(ad: BellalinBanner) {

            ad.adListener?.onAdLoadSucceeded(ad)
            adManager.get()?.refreshViews()
        }

        override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) {
            ad.adListener?.onAdLoadFailed(ad, status)
        }

        override fun onAdClicked(ad: BellalinBanner, params:HashMap<String, Any>) {

            ad.adListener?.onAdClicked(ad, params)
        }

        override fun onAdImpression(ad: BellalinBanner, adData : BellalinAdData?) {
            ad.adListener?.onAdImpression(ad, adData)
        }

        override fun onUserLeftApplication(ad: BellalinBanner) {

            ad.adListener?.onUserLeftApplication(ad)

        }

        override fun onAdExpanded(ad: BellalinBanner) {
            ad.adListener?.onAdExpanded(ad)

        }

        override fun onAdCollapsed(ad: BellalinBanner) {
            ad.adListener?.onAdCollapsed(ad)
        }


    }


    fun getBellalinAdData(): BellalinAdData?{
        // Nullable because the controller may have no data to return.
        return adManager.getAdData()
    }


    fun disableHardwareAcceleration() {
        adManager.mPubSettings.enabled = true
    }

    private val hierarchyListener: ViewGroup.OnHierarchyChangeListener = object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            adManager.onChildViewImpression(parent, child)
        }

        override fun onChildViewRemoved(parent: View, child: View) {
            adManager.onChildViewRemoved(parent, child)
        }
    }

    //endregion


    fun setAdListener(adListener: BellalinBannerAdListener) {
        // Replaces any earlier listener; only one receives events.
        this.adListener = adListener
    }

    fun getAdSize(): AdSize {
        // Throws if no size has been set or derived yet.
        return mAdSize
    }

    /**
     * The size is stored even when a side is zero or negative, but layout params are replaced only
     * when both sides are positive; for example 0 x 50 is stored and the layout stays as it was.
     */
    fun setBannerSize(adSize: AdSize) {
        this.mAdSize = adSize
        // check the size of adSize
        if (this.mAdSize.width > 0 && this.mAdSize.height > 0) {
            val widthInPixels = AdSettings.dpToPx(this.mAdSize.width)
            val heightInPixels = AdSettings.dpToPx(this.mAdSize.height)
            // A new params object replaces any existing one, so layout rules or margins set on the
            // previous params are lost.
            this.layoutParams = RelativeLayout.LayoutParams(widthInPixels, heightInPixels)
        }
    }


    /**
     * Requests infra to load a new banner ad in this view. Without a size the load fails with
     * InvalidAdSize through onAdLoadFailed.
     */
    fun load() {
        // Passes null when no size is known.
        adManager.load(adSizeOrNull)
    }


    //region Private methods
    private fun updateBannerSize() {
        // Overwrites any size from setBannerSize whenever params exist. MATCH_PARENT and
        // WRAP_CONTENT are negative constants and are converted as they are.
        if (layoutParams != null) mAdSize =
            AdSize(AdSettings.pxToDp(layoutParams.width), AdSettings.pxToDp(layoutParams.height))
    }

    private fun hasLayoutSize(): Boolean {
        // False for MATCH_PARENT or WRAP_CONTENT, since both are negative.
        return (layoutParams != null && layoutParams.height > 0 && layoutParams.width > 0)
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun addLayoutListener() {
        // Stays registered through every layout pass until both sides are positive, then derives
        // the size once and removes itself.
        this.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                try {
                    val isLayoutSizeSet = hasLayoutSize()

                    if (isLayoutSizeSet) {
                        // Takes the ad size from the layout params once they have a positive width
                        // and height, then removes itself.
                        updateBannerSize()
                        this@BellalinBanner.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }

                } catch (e: Exception) {
                    // If the throw comes before the removal, the listener stays registered and
                    // tries again on the next layout pass.
                    LogConfig.logger.log(level = LogConfig.LogLevel.ERROR, tag = tag, message = "BellalinBanner.onGlobalLayout() handler threw unexpected error")
                }

            }
        })
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Derive the ad size in dp from the layout params, if they are set
        updateBannerSize()
        // Without a usable size yet, the size is taken later from layout.
        if (!hasLayoutSize()) {
            addLayoutListener()
        }

        // Registered on each attach and unregistered on each detach, so the two stay paired.
        adManager.registerActivityCallbacks()

        adManager.updateRefresh()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        adManager.unregisterActivityCallbacks()

        // Refresh stops while detached, and updateRefresh resumes it on the next attach.
        adManager.cancelRefresh()
    }


    fun destroy() {
        // Cleared first, so events fired during the controller's teardown find no listener and are
        // dropped.
        adListener = null
        adManager.destroy()

    }

    // endregion
}
