// A network that exists only in the tests, for what no stand-in network does: a native adapter
// whose rendering reports its events, and a load that never answers. The mediation config names
// it "Testnet", so AdapterLoader finds these classes by their package.
package ai.bellalin.mediation.adapters.testnet

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.*
import android.os.Handler
import android.os.Looper

object BuildConfig {
    const val ADAPTER_COMPATIBILITY_VERSION = "2"
}

/**
 * Reports a fill by posting onLoadSuccess to the main looper, so the listener hears it only after
 * load has returned, and only once the test lets the main looper run.
 */
private fun fill(listener: BellalinBaseAdapterListener) {
    Handler(Looper.getMainLooper()).post { listener.onLoadSuccess() }
}

/**
 * Initialization succeeds at once: initOnAdLoad returns no error, and initOnSDKInit completes its
 * listener with null before it returns.
 */
class TestnetSDKAdapter : BellalinBaseSDKAdapter {
    override val networkSDKVersion = "1.0"
    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? = null
    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener) =
        sdkListener.onComplete(null)
}

/** Its loads never answer. */
class TestnetInterstitialAdapter : BellalinBaseInterstitialAdapter() {
    /**
     * The listener is dropped, so nothing is kept that could answer later; isReady stays false, so
     * the ad never becomes showable, and show does nothing.
     */
    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) {}
    override fun isReady() = false
    override fun show() {}
}

/** Fills; rendering reports what a network's native view reports: impression, click, video play. */
class TestnetNativeAdapter : BellalinBaseNativeAdapter() {
    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinNativeAdapterListener) {
        // Kept so that render reports to the same listener that this load filled.
        adapterListener = listener
        fill(listener)
    }

    override fun render(nativeAdContainer: BellalinNativeAdContainer) {
        // Fires the events in the order a watched video ad would: impression and click, then
        // start, third quartile and completion. A render before any load reports nothing.
        adapterListener?.run { onAdImpression(); onAdClicked(); onVideoStarted(); onQuartileCompleted(3); onVideoCompleted() }
    }

    /**
     * Nothing to release: render keeps no state of its own.
     */
    override fun recycle(nativeAdContainer: BellalinNativeAdContainer) {}
}
