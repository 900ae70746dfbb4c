/*
 * Declares the contract every ad renderer fulfils: it reports the creative's markup and placement
 * type, exposes the view to be checked for viewability and an optional fullscreen events listener,
 * and is driven through prepare, pause, isReady and destroy.
 */
package ai.bellalin.rendering

/**
 * Common contract of an ad renderer
 */
interface AdRenderer {

    /**
     * Common ad markup types
     */
    enum class MarkupType {
        HTML
    }

    /**
     * Common "placement type" of renderer
     */
    enum class PlacementType(val typeName: String) {

        PLACEMENT_TYPE_INLINE("inline"),
        /**
         * The fullscreen placement's typeName is "interstitial", which is not a form of its
         * constant name, so code reading typeName gets that string.
         */
        PLACEMENT_TYPE_FULLSCREEN("interstitial")
    }

    /**
     * The markup type of creative
     */
    val markupType: MarkupType
    /**
     * The placement type of creative
     */
    val placementType: PlacementType
    /**
     * The view that should be checked as viewable
     */
    val viewableAd: RenderView

    /**
     * The fullscreen ad events listener
     */
    val fullScreenEventsListener: FullScreenEventsListener?

    fun pause()

    fun prepare()

    /**
     * Allows cleanup actions to process
     */
    fun destroy()

    /**
     * Common Fullscreen events interface
     */
    interface FullScreenEventsListener {
        // Callers receive open, click and close events here; the click and close callbacks pass an
        // untyped element that may be null.
        fun onOpened()
        // ad is clicked
        fun onClicked(element: Any?)
        // ad is closed
        fun onClosed(element: Any?)
    }
    // ad is ready to display
    fun isReady(): Boolean
}
