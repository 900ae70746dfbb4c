/*
 * Rendering events, distinct from the AdEvent in ai.bellalin.prime that AdController uses.
 */
package ai.bellalin.rendering

/**
 * Events that move a RenderView between ViewStates (see RenderView.StateTableInitializer).
 */
enum class AdEvent {
    AD_LOAD_STARTED,
    AD_LOAD_FINISHED,
    AD_EXPANDING,
    AD_EXPAND,
    AD_RESIZE,
    AD_CLOSE
}
