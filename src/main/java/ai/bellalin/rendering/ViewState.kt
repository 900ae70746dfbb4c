/*
 * Lists the view states, several of which share one MRAID string.
 */
package ai.bellalin.rendering

/**
 * States of a RenderView; stateName is the MRAID state string that getState returns to the ad.
 */
enum class ViewState(val stateName: String) {
    /**
     * AVAILABLE and LOADING both read as loading, and EXPANDING reads as default.
     */
    AVAILABLE("loading"),
    LOADING("loading"),
    DEFAULT("default"),
    EXPANDING("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden")
}
