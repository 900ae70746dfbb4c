/*
 * Gives the ad objects a state graph that runs nothing after a transition. Instances come only
 * from create(), because the constructor is private.
 */
package ai.bellalin.core

import ai.bellalin.rendering.StateMachine

/**
 * The ad objects' state machine: the rendering state graph with nothing run after a transition.
 */
class FiniteStateMachine<S, E> private constructor(initialState: S) :
    StateMachine.StateGraph<S, E>(initialState, {}) {

    companion object {
        /**
         * Type parameters: S is the state type and E is the event type.
         */
        fun <S, E> create(initialState: S): FiniteStateMachine<S, E> = FiniteStateMachine(initialState)
    }
}
