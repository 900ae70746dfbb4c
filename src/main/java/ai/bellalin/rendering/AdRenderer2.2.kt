package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdRenderer2 {

    /**
     * join() makes the caller wait until parsing finishes; a null or invalid result keeps the
     * previous mResizeProperties.
     */
    suspend fun resizeLaunch(json: String) {
        scope.launch {
            val properties = ResizeProperties.getConvertor.fromJSON(JSONObject(json), ResizeProperties::class.java)
            if(properties == null) {
                logger().log("property obj is null, returning without setting resize properties", "resizeProperties")
            } else if(properties.isValid()) {
                mResizeProperties = properties
            } else {
                logger().log("Mandatory params not present, returning without setting resize properties", "resizeProperties")
            }
        }.join()
    }

    /**
     * join() makes the caller wait until updateVisibility has run inside scope.
     */
    suspend fun visibilityLaunch(visible: Boolean) {
        scope.launch {
            updateVisibility(visible)
        }.join()
    }

    // Allowed view state transitions: (from state, event) -> to state
    internal object StateTableInitializer {
        fun configure(create: StateMachine.StateGraph<ViewState, AdEvent>) {

            with(create) {
                addTransition(ViewState.AVAILABLE, AdEvent.AD_LOAD_STARTED, ViewState.LOADING)
                addTransition(ViewState.LOADING, AdEvent.AD_LOAD_FINISHED, ViewState.DEFAULT)

                addTransition(ViewState.DEFAULT, AdEvent.AD_EXPANDING, ViewState.EXPANDING)
                addTransition(ViewState.EXPANDING, AdEvent.AD_EXPAND, ViewState.EXPANDED)

                // Resize is added only from DEFAULT and RESIZED, and a repeated resize stays
                // RESIZED.
                addTransition(ViewState.DEFAULT, AdEvent.AD_RESIZE, ViewState.RESIZED)
                // Close from DEFAULT hides the ad; close from EXPANDED or RESIZED returns to
                // DEFAULT.
                addTransition(ViewState.DEFAULT, AdEvent.AD_CLOSE, ViewState.HIDDEN)

                addTransition(ViewState.EXPANDED, AdEvent.AD_CLOSE, ViewState.DEFAULT)
                addTransition(ViewState.RESIZED, AdEvent.AD_EXPAND, ViewState.EXPANDED)
                addTransition(ViewState.RESIZED, AdEvent.AD_CLOSE, ViewState.DEFAULT)
                addTransition(ViewState.RESIZED, AdEvent.AD_RESIZE, ViewState.RESIZED)
            }
        }
    }
}
