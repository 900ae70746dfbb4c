package ai.bellalin.prime

/*
 * Class keeping state machine meta data in
 * one place
 */

enum class AdEvent {

    /**
     * Inputs to the ad FiniteStateMachine. Each transition pairs one event with a source and a
     * target AdState.
     */
    EVENT_LOAD_CALLED,
    EVENT_AD_AVAILABLE,
    EVENT_LOAD_SUCCESS,
    EVENT_AD_SHOW_CALLED,
    EVENT_AD_EXPAND,
    EVENT_AD_COLLAPSE,
    EVENT_LOAD_FAILED,
    EVENT_AD_DISMISS,
    EVENT_AD_REFRESH;
}
