/*
 * Base for ad controllers that extends the state machine set up by AdController with expand and
 * collapse handling, and declares the video playback callbacks that video-capable controllers
 * implement.
 */
package ai.bellalin.prime

import ai.bellalin.core.FiniteStateMachine

internal abstract class AdStateMachine<T : Any> : AdController<T>() {

    interface VideoAdListener : AdManager.AdEventListener {
        fun onVideoStarted()

        fun onVideoPaused()

        fun onVideoResumed()

        fun onVideoCompleted()

        fun onReady()
    }

    /**
     * The inherited transitions are added first; then RENDERED moves to EXPANDED on expand and
     * back on collapse, and a repeated show call keeps it in RENDERED.
     */
    override fun initStateMachine(finiteStateMachine: FiniteStateMachine<AdState, AdEvent>) {
        super.initStateMachine(finiteStateMachine)
        finiteStateMachine.addTransition(AdState.STATE_RENDERED, AdEvent.EVENT_AD_EXPAND, AdState.STATE_EXPANDED)
        finiteStateMachine.addTransition(AdState.STATE_EXPANDED, AdEvent.EVENT_AD_COLLAPSE, AdState.STATE_RENDERED)
        finiteStateMachine.addTransition(AdState.STATE_RENDERED, AdEvent.EVENT_AD_SHOW_CALLED, AdState.STATE_RENDERED)
    }
}
