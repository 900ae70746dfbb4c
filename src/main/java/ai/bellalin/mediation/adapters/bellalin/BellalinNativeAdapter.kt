/*
 * Loads a native ad from supplied markup through a NativeAdPresenter and passes its ad, video and
 * quartile events on to the adapter listener. load stores the listener first. It then either
 * reports a failure, for missing markup or missing optional libraries, or builds the presenter
 * with fresh listeners and hands it the markup. render and recycle pass a host container to the
 * presenter and do nothing until one exists. invalidate destroys the presenter's renderer and
 * drops the presenter and both listeners.
 */
package ai.bellalin.mediation.adapters.bellalin

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.core.LogConfig
import ai.bellalin.rendering.AdEventAdapter
import ai.bellalin.rendering.NativeAdPresenter
import ai.bellalin.rendering.VideoStateListener
import ai.bellalin.rendering.VideoView.QuartileEvent
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener
import com.google.android.exoplayer2.ui.PlayerView
import com.squareup.picasso.Picasso

class BellalinNativeAdapter : BellalinBaseNativeAdapter() {

    companion object{
        private val logTag : String = BellalinNativeAdapter::class.simpleName!!
        /**
         * Used both in the log line and as the AdapterError message when the libraries are
         * missing.
         */
        const val DEPENDENCIES_NOT_ADDED = "Dependencies Missing"
    }

    private var nativeAd: NativeAdPresenter? = null

    /**
     * Kept alongside nativeAd and cleared in invalidate; set each time createAdListener runs.
     */
    private  var adListener: AdEventAdapter<NativeAdPresenter>? = null

    private var videoListener: VideoStateListener? = null

    override fun invalidate() {
        super.invalidate()
        // The ?. chain skips destroy when there is no presenter or it has no renderer.
        nativeAd?.renderer?.destroy()
        nativeAd = null
        adListener = null
        videoListener = null
    }

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinNativeAdapterListener) {
        // Set before any check, unlike the banner and interstitial adapters, so it is replaced
        // even when this load then fails.
        adapterListener = listener
        var adRequestStatus : AdapterAdRequestStatus?
        if (adapterConfig.mAdMarkup == null) {
            adRequestStatus = AdapterAdRequestStatus.InvalidAdMarkup("Ad mark up is empty")
        }else{
            // The presenter is created and loaded only when the dependencies resolve; that branch
            // yields null, so no failure is reported.
            adRequestStatus = if (checkDependencies()) {
                createAd(adapterConfig)
                // The !! holds because null markup took the other branch.
                nativeAd?.loadMarkup(adapterConfig.mAdMarkupType,adapterConfig.mAdMarkup!!)
                null
            }
            else {
                AdapterAdRequestStatus.AdapterError(DEPENDENCIES_NOT_ADDED)
            }
        }
        // At most one failure is reported per load call.
        if (adRequestStatus != null) {
            listener.onLoadFailed(adRequestStatus)
        }
    }

    override fun render(nativeAdContainer: BellalinNativeAdContainer) {
        // Ignored when load has not created a presenter.
        nativeAd?.attachContainer(nativeAdContainer)
    }

    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {
        // Binds the ad to a container given again for reuse; ignored when there is no presenter.
        nativeAd?.bindAd(nativeAdContainer)
    }

    // Touches members of the optional Picasso and ExoPlayer UI dependencies
    private fun checkDependencies(): Boolean {
        // Referring to a Picasso enum value and the PlayerView class forces both classes to
        // resolve. If either library is absent, NoClassDefFoundError is thrown and caught, and the
        // check returns false.
        return try {
            val picassoField = Picasso.LoadedFrom.NETWORK
            val exoPlayerField = PlayerView::class.java
            true
        } catch (e: NoClassDefFoundError) {
            LogConfig.logger.logWithThrowable(logTag, "$DEPENDENCIES_NOT_ADDED : " + e.message)
            false
        }
    }

    private fun createAd(adapterConfig: AdapterAdConfiguration){
        // Each call builds new ad and video listeners and replaces any stored in the fields.
        nativeAd = NativeAdPresenter(adapterConfig.mContext, createAdListener(),createVideoListener())
    }

    private fun createAdListener(): AdEventAdapter<NativeAdPresenter> {
        adListener = object : AdEventAdapter<NativeAdPresenter>() {

            override fun onAdClicked(ad: NativeAdPresenter?, params: Map<Any?, Any?>) {
                adapterListener?.onAdClicked()
            }

            override fun onAdImpressed(ad: NativeAdPresenter?){
                adapterListener?.onAdImpression()

            }

            override fun onAdLoadFailed(ad: NativeAdPresenter?, status: String) {
                adapterListener?.onLoadFailed(AdapterAdRequestStatus.S2SRenderError(status))
            }

            override fun onAdLoadSucceeded(ad: NativeAdPresenter?) {
                adapterListener?.onLoadSuccess()
            }

            override fun onUserLeftApplication(ad: NativeAdPresenter?) {
                adapterListener?.onAdUserLeftApplication()
            }

            override fun onVideoQuartileCompleted(ad: NativeAdPresenter?, q: QuartileEvent) {
                // Drops the event when no listener is set.
                val listener = adapterListener ?: return

                // Maps quartiles to zero-based bytes: Q1 gives 0, Q2 gives 1, Q3 gives 2 and Q4
                // gives 3.
                when (q) {
                    QuartileEvent.Q1 -> {
                        listener.onQuartileCompleted(0.toByte())
                    }
                    QuartileEvent.Q2 -> {
                        listener.onQuartileCompleted(1.toByte())
                    }
                    QuartileEvent.Q3 -> {
                        listener.onQuartileCompleted(2.toByte())
                    }
                    QuartileEvent.Q4 -> {
                        listener.onQuartileCompleted(3.toByte())
                    }
                }
            }
        }
        // Non-null because the field was assigned just above.
        return adListener!!
    }

    private fun createVideoListener(): VideoStateListener {
        // Each video state change goes to the listener unchanged, and events are dropped while
        // adapterListener is null.
        videoListener = object : VideoStateListener {
            override fun onVideoCompleted() {
                adapterListener?.onVideoCompleted()
            }

            override fun onVideoPaused() {
                adapterListener?.onVideoPaused()
            }

            override fun onVideoResumed() {
                adapterListener?.onVideoResumed()

            }

            override fun onVideoStarted() {
                adapterListener?.onVideoStarted()
            }

        }
        return videoListener!!
    }

}
