/*
 * Loads a banner ad, reloads it on a timer, swaps each new ad view into the banner with an
 * animation, and passes ad events to the publisher listener. The state machine from AdController
 * gets extra banner transitions for expand, collapse and refresh. loadAd checks the size and then
 * starts or cancels the refresh loop, and each tick of that loop calls load with EVENT_AD_REFRESH.
 * onBannerLoaded moves currentManager into previousManager, and refreshViews adds the new view
 * beside the old one and animates the swap. Lifecycle callbacks for the hosting activity start and
 * stop the loop, and they destroy the controller when that activity is destroyed.
 */
package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import ai.bellalin.core.LogConfig.LogLevel
import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.FiniteStateMachine
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.AdEvent.*
import ai.bellalin.prime.AdState.*
import ai.bellalin.prime.ViewAnimator.AnimationType
import ai.bellalin.prime.ViewAnimator.animate
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.children
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BannerAdController(var bannerRef: WeakReference<BellalinBanner>) :
    AdController<BellalinBanner>(),
    Application.ActivityLifecycleCallbacks,
    AWBannerManager.BannerViewListener {
    /**
     * Passed straight to delay, so it is read as milliseconds. 0 turns refresh off, as
     * hasRefreshInterval shows.
     */
    private var refreshInterval: Int = 0
    /**
     * The running refresh loop. Null or cancelled means no loop runs, and startRefresh checks this
     * so only one loop is started.
     */
    private var refreshJob: Job? = null
    /**
     * The manager whose view is being replaced. It is set from currentManager in onBannerLoaded.
     */
    private var previousManager: AdManager? = null
    private var currentManager: AdManager? = null
    /**
     * Becomes true only after loadAd gets a valid size. Until then updateRefresh does nothing, so
     * activity start events cannot begin refreshing before the first sized load.
     */
    private var hasAdSize: Boolean = false

    override fun init(adUnit: String, context: Context, pubListener: AdListener<BellalinBanner>) {
        super.init(adUnit, context, pubListener)
        // The interval is read once here. Later config changes do not reach this controller.
        refreshInterval = loadRefreshInterval()
    }

    override fun onFetchCompleted() {
        mContextRef.get()?.let {
            // This controller is the manager's listener, so the banner callbacks below come back
            // here. If the context has been collected, ad is not created.
            ad = AWBannerManager(it, mMediationServerConfig, this)
        }
    }

    override fun initStateMachine(finiteStateMachine: FiniteStateMachine<AdState, AdEvent>) {
        super.initStateMachine(finiteStateMachine)

        with(finiteStateMachine) {
            // Refresh is added only from RENDERED and FAILED, so a failed load can still be
            // retried on the next tick.
            addTransition(STATE_RENDERED, EVENT_AD_EXPAND, STATE_EXPANDED)
            addTransition(STATE_EXPANDED, EVENT_AD_COLLAPSE, STATE_RENDERED)
            addTransition(STATE_RENDERED, EVENT_LOAD_CALLED, STATE_LOADING)

            addTransition(STATE_RENDERED, EVENT_AD_REFRESH, STATE_LOADING)
            addTransition(STATE_FAILED, EVENT_AD_REFRESH, STATE_LOADING)
        }
    }

    override suspend fun loadAd(adSize: AdSize?) {
        // For example, width 320 and height 0 reports InvalidAdSize without a request. hasAdSize
        // stays false, so no refresh is scheduled.
        if (adSize == null || adSize.width <= 0 || adSize.height <= 0) {
            LogConfig.logger.logWithThrowable(TAG, "Banner ad size is not passed, not making server request to fetch the response")
            reportFetchFailure(BellalinAdRequestStatus.InvalidAdSize)
            return
        }

        hasAdSize = true
        // updateRefresh is run on the main thread, the same thread as the activity callbacks that
        // also start and cancel refreshJob.
        withContext(Dispatchers.Main.immediate) {
            updateRefresh()
        }
        super.loadAd(adSize)
    }

    fun updateRefresh() {
        if (!hasAdSize) return
        if (hasRefreshInterval()) {
            startRefresh()
        } else {
            cancelRefresh()
        }
    }

    override fun destroy() {
        // The loop is cancelled first so that no tick starts a reload during teardown.
        cancelRefresh()
        bannerRef.get()?.removeAllViews()
        previousManager?.requestAds()
        currentManager?.requestAds()
        super.destroy()
    }

    fun startRefresh() {
        // A live job means a loop already runs. A cancelled one is replaced by a new loop.
        if (refreshJob != null && !refreshJob!!.isCancelled) return
        LogConfig.logger.logWithThrowable(TAG, "Starting refresh with refresh Interval $refreshInterval")
        // Each tick reloads with the banner's current size. If the banner has been collected, the
        // tick does nothing but the loop keeps going.
        refreshJob = launchRefresh(refreshInterval.toLong()) {
            bannerRef.get()?.let {
                load(it.adSizeOrNull, AdEvent.EVENT_AD_REFRESH)
            }
        }
    }

    // Waits one interval, then runs the refresh on the main thread, for as long as an interval is set
    fun launchRefresh(interval: Long, onRefresh: () -> Unit): Job {
        return uiScope.launch {
            while (hasRefreshInterval()) {
                // delay can be cancelled, so cancelRefresh stops the loop during a wait. For
                // example, with an interval of 30000 the first reload comes 30 s after the start.
                delay(interval)
                withContext(Dispatchers.Main.immediate) {
                    LogConfig.logger.log(LogLevel.DEBUG, TAG, "Banner Refresh started")
                    onRefresh()
                }
            }
        }
    }

    fun cancelRefresh() {
        // Setting the field to null lets the next startRefresh launch a fresh loop.
        if (refreshJob != null && !refreshJob!!.isCancelled) {
            LogConfig.logger.logWithThrowable(TAG, "Cancelling refresh")
            refreshJob?.cancel()
            refreshJob = null
        }
    }

    fun hasRefreshInterval(): Boolean = refreshInterval != 0

    fun loadRefreshInterval(): Int {
        // A missing ad unit entry or refresh value gives 0, so that unit never refreshes.
        return (PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig)
            .adUnitMap?.get(mPubSettings.adUnit)?.refresh?.toInt() ?: 0
    }

    fun refreshViews() {
        bannerRef.get()?.let {
            // Shows nothing unless the state machine allows EVENT_AD_SHOW_CALLED from its current
            // state. The banner is RENDERED from here, which is where a refresh may start.
            if (!stateMachine.transition(EVENT_AD_SHOW_CALLED)) return
            LogConfig.logger.logWithThrowable(TAG, "Clearing all views and adding the new views")
            // The count is read before addView, so it counts only the views already shown.
            val childCount = it.childCount
            val adView = bannerView
            adView?.run {
                if (childCount != 0) {
                    // The new view goes in at index 1, so the child at index 0 is taken as the
                    // outgoing view.
                    it.addView(this, 1)
                    val viewBeingShown = it.children.first()
                    animateViewTransition(it.animationType, it, this, viewBeingShown)
                } else {
                    it.addView(adView)
                    animateViewTransition(it.animationType, it, this)
                }
            }
        }
    }

    private fun animateViewTransition(animationType: BellalinBanner.AnimationType, parent: BellalinBanner, adView: View, adBeingShown: View? = null) {
        // In each animated case with an outgoing view, both views stay in the banner while the set
        // runs. The old view is removed in onAnimationEnd.
        val animatorSet = when (animationType) {
            BellalinBanner.AnimationType.FLIP -> {
                AnimatorSet().apply {
                    // With no old view, FLIP shrinks and then grows the new view. With an old
                    // view, the old one shrinks while the new one is hidden at once.
                    if (adBeingShown == null) {
                        play(animate(adView, AnimationType.SHRINK_FROM_MIDDLE))
                        play(animate(adView, AnimationType.GROW_FROM_MIDDLE))
                    } else {
                        play(animate(adBeingShown, AnimationType.SHRINK_FROM_MIDDLE))
                            .with(animate(adView, AnimationType.FADE_OUT_INSTANTLY))
                        // The new view grows and fades in 500 ms after the set starts.
                        play(animate(adView, AnimationType.GROW_FROM_MIDDLE))
                            .with(animate(adView, AnimationType.FADE_IN))
                            .after(500)
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                parent.removeView(adBeingShown)
                            }
                        })
                    }
                }
            }
            BellalinBanner.AnimationType.SLIDE_FROM_LEFT -> {
                if (adBeingShown == null) {
                    AnimatorSet().apply {
                        play(animate(adView, AnimationType.SLIDE_FROM_LEFT_FADE_IN))
                            .with(animate(adView, AnimationType.FADE_IN))
                    }
                } else {
                    AnimatorSet().apply {
                        play(animate(adBeingShown, AnimationType.SLIDE_FROM_RIGHT_FADE_OUT))
                            .with(animate(adBeingShown, AnimationType.FADE_OUT))
                        play(animate(adView, AnimationType.SLIDE_FROM_LEFT_FADE_IN))
                            .with(animate(adView, AnimationType.FADE_IN))
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                parent.removeView(adBeingShown)
                            }
                        })
                    }
                }
            }
            BellalinBanner.AnimationType.SLIDE_FROM_RIGHT -> {
                if (adBeingShown == null) {
                    AnimatorSet().apply {
                        play(animate(adView, AnimationType.SLIDE_FROM_RIGHT_FADE_IN))
                            .with(animate(adView, AnimationType.FADE_IN))
                    }
                } else {
                    AnimatorSet().apply {
                        play(animate(adBeingShown, AnimationType.SLIDE_FROM_LEFT_FADE_OUT))
                            .with(animate(adBeingShown, AnimationType.FADE_OUT))
                        play(animate(adView, AnimationType.SLIDE_FROM_RIGHT_FADE_IN))
                            .with(animate(adView, AnimationType.FADE_IN))
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                parent.removeView(adBeingShown)
                            }
                        })
                    }
                }
            }
            // With animation off, the old view is removed at once and nothing is animated.
            BellalinBanner.AnimationType.ANIMATION_OFF -> {
                adBeingShown?.let {
                    parent.removeView(it)
                }
                return
            }
            else -> return
        }
        animatorSet.start()
    }

    override fun onAdReady() {
        bannerRef.get()?.let {
            mPubListener.onAdLoadSucceeded(it)
        }
    }

    override fun onAdLoaded(adData: BellalinAdData?) {
        // An impression is reported here only when the banner is already RENDERED. In other states
        // the event is dropped.
        when (stateMachine.currentState) {
            AdState.STATE_RENDERED -> {
                (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
                    listener.bannerRef.get()?.let {
                        listener.onAdImpression(it, adData)
                    }
                }
            }
            else -> {
                /* do nothing */
            }
        }
    }

    override fun onAdFailed(errorCode: BellalinAdRequestStatus) {
        notifyLoadFailed(errorCode)
    }

    override fun onLoadFailed(requestStatus: BellalinAdRequestStatus) {
        bannerRef.get()?.let {
            mPubListener.onAdLoadFailed(it, requestStatus)
        }
    }

    override fun onFetchFailed(requestStatus: BellalinAdRequestStatus) {
        bannerRef.get()?.let {
            mPubListener.onAdLoadFailed(it, requestStatus)
        }
    }

    override fun onAdClicked() {
        (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
            listener.bannerRef.get()?.let {
                listener.onUserLeftApplication(it)
            }
        }
    }

    override fun onAdTracked(map: HashMap<String, Any>) {
        (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
            listener.bannerRef.get()?.let {
                listener.onAdClicked(it, map)
            }
        }
    }

    override fun onAdDismissed() {}

    override fun onBannerLoaded(view: View) {
        // ad is the manager that just loaded. The one it replaces is kept so that
        // onChildViewRemoved can clear its entry and call it once its view leaves.
        previousManager = currentManager
        currentManager = ad
        if ((currentManager as? AWBannerManager)?.shouldHandleImpression() == true) {
            // The view class is recorded under this manager's hash. onChildViewRemoved and
            // onChildViewImpression match children by that class name.
            AdapterLoader.addAdapterClass(ad.hashCode(), view.javaClass.simpleName)
        }
        notifyLoadSuccess()
    }

    override fun onBannerExpanded(view: View) {
        (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
            listener.bannerRef.get()?.let {
                listener.onAdExpanded(it)
            }
        }
    }

    override fun onBannerCollapsed(view: View) {
        (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
            listener.bannerRef.get()?.let {
                listener.onAdCollapsed(it)
            }
        }
    }

    override fun onAdDisplayed() {}
    override fun onAdDisplayFailed() {}

    fun registerActivityCallbacks() {
        // Registration goes through AppContextHolder, and unregistering only happens when the
        // context is an Activity.
        mContextRef.get()?.let { AppContextHolder.register(it, this) }
    }

    fun unregisterActivityCallbacks() {
        val context = mContextRef.get()
        if (context != null && context is Activity) {
            context.application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    fun onChildViewImpression(parent: View, child: View) {
        // Only children whose class name was recorded in onBannerLoaded count. The impression is
        // tracked on the current manager and then reported to the listener.
        if (AdapterLoader.containsAdapterClass(child.javaClass.simpleName)) {
            val manager = currentManager as? AWBannerManager ?: return
            if (manager.shouldHandleImpression() == true) {
                manager.trackImpression()

                (mPubListener as BellalinBanner.BannerCallbacks).let { listener ->
                    listener.bannerRef.get()?.let {
                        listener.onAdImpression(it, manager.getAdData())
                    }
                }
            }
        }
    }

    fun onChildViewRemoved(parent: View, child: View) {
        // Only recorded adapter views are handled. Other children that are removed are ignored.
        if (AdapterLoader.containsAdapterClass(child.javaClass.simpleName)) {
            // When the outgoing adapter view is removed, the entry for the previous manager is
            // dropped. The key is 0 if there is none.
            AdapterLoader.removeAdapterClass(previousManager?.hashCode() ?: 0, child.javaClass.simpleName)
            previousManager?.requestAds()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {
        // Only the activity that is this controller's context is handled. Refresh resumes when it
        // starts and stops when it stops, so no reloads run while it is not visible.
        activity.takeIf { it == mContextRef.get() }?.run {
            updateRefresh()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        activity.takeIf { it == mContextRef.get() }?.run {
            cancelRefresh()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activity.takeIf { it == mContextRef.get() }?.run {
            // Callbacks are unregistered before destroy, so no later lifecycle event reaches a
            // destroyed controller.
            unregisterActivityCallbacks()
            destroy()
        }
    }

    override fun getAdFormat(): AdType = AdType.BANNER

    /**
     * The shown banner's data, kept while a refresh loads the next one.
     */
    override fun getAdData(): BellalinAdData? =
        when (stateMachine.currentState) {
            AdState.STATE_CREATED -> null
            // currentManager changes only in onBannerLoaded, so during LOADING or FAILED after a
            // refresh it still gives the shown banner's data.
            AdState.STATE_LOADING,
            AdState.STATE_AVAILABLE,
            AdState.STATE_FAILED,
            AdState.STATE_LOADED,
            AdState.STATE_RENDERED,
            AdState.STATE_EXPANDED -> currentManager?.getAdData()
        }

    /**
     * This is null when ad is not an AWBannerManager, and then refreshViews adds nothing.
     */
    private val bannerView: View?
        get() = (ad as? AWBannerManager)?.getBannerView()

    companion object {
        private val TAG = BannerAdController::class.java.simpleName
    }
}
