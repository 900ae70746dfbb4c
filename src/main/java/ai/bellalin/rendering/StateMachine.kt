/*
 * Runs a finite state machine whose transitions are a map from state to a map from event to next
 * state. create builds the graph at the initial state, lets the init block add transitions, then
 * wraps it. handleEvent moves to the mapped state and calls successBlock after each accepted
 * event; an event with no entry for the current state is logged and returns false, leaving the
 * state unchanged.
 */
package ai.bellalin.rendering

import ai.bellalin.core.LogConfig

/*
 * **********
T is the type of the graph's states (nodes) and W the type of its events (edges).
The graph is defined through the init block passed to the builder.
* **********/
class StateMachine<T, W> private constructor(
    private val graph: StateGraph<T, W>
) {

    fun getState(): T {
        return graph.currentState
    }

    fun handleEvent(event: W): Boolean {
        return graph.transition(event)
    }

    companion object BUILDER {
        private val className = StateMachine::class.simpleName!!
        fun <T, W> create(
            initialState: T,
            init: (StateGraph<T, W>) -> Unit,
            successBlock: () -> Unit
        ): StateMachine<T, W> {
            val graph =
                StateGraph<T, W>(initialState, successBlock = successBlock)
            init(graph)
            return StateMachine(graph)
        }
    }

    open class StateGraph<T, W> constructor(currentState: T, val successBlock: () -> Unit) {

        private val transitions = HashMap<T, HashMap<W, T>>()
        var currentState: T = currentState
            get() = field

        fun addTransition(
            currentState: T,
            onEvent: W,
            nextState: T
        ) {
            if (!transitions.containsKey(currentState)) {
                transitions[currentState] = HashMap()
            }
            // Adding the same state and event again replaces the earlier next state.
            transitions[currentState]?.set(onEvent, nextState)
        }


        fun transition(event: W): Boolean {
            return if (canHandle(event)) {
                currentState = transitions[currentState]?.get(event)!!
                // Runs after the state changes, so getState inside it already returns the new
                // state.
                successBlock()
                true
            } else {
                LogConfig.logger.logWithThrowable(
                    className,
                    "Invalid event that is not supported by the state machine"
                )
                false
            }
        }

        fun canHandle(event: W): Boolean {
            // Example: with only IDLE to LOADING on LOAD, LOAD is accepted once, and from LOADING
            // it returns false.
            return transitions[currentState]?.containsKey(event) ?: false
        }
    }

}
