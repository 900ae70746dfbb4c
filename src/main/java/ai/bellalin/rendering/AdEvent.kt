package ai.bellalin.rendering

/**
 * Events that move an AdRenderer2 between ViewStates (see AdRenderer2.StateTableInitializer).
 */
enum class AdEvent {
    AD_LOAD_STARTED,
    AD_LOAD_FINISHED,
    AD_EXPANDING,
    AD_EXPAND,
    AD_RESIZE,
    AD_CLOSE
}
