package ai.bellalin.prime

import ai.bellalin.ads.NativeAd

/**
 * This class provides default implementations of the methods in waterfall and callbacks.
 * To receive callbacks for events, clients may choose to extend this class and override only
 * necessary functions.
 */
open class NativeVideoListenerAdapter : AdListener<NativeAd>() {
    /**
     * Indicate start of video playback.
     *
     * @param ad An instance of [NativeAd].
     */
    open fun onVideoStarted(ad: NativeAd) {

    }

    /**
     * Indicates pause of video playback.
     *
     * @param ad An instance of [NativeAd].
     */
    open fun onVideoPaused(ad: NativeAd) {

    }

    /**
     * Indicates resume of video playback after a pause.
     *
     * @param ad An instance of [NativeAd].
     */
    open fun onVideoResumed(ad: NativeAd) {

    }

    /**
     * Indicate completion of video playback.
     *
     * @param ad An instance of [NativeAd].
     */
    open fun onVideoCompleted(ad: NativeAd) {

    }
}
