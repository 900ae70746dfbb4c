/*
 * String constants, enums and a send helper for passing messages inside the app through
 * LocalBroadcastManager. The companion holds key strings grouped by message kind. MessageType
 * lists the kinds of message, BridgeCommand pairs each command with the exact string it travels
 * as, and LoadStatus lists load and auction outcomes. send is the single way out: it broadcasts an
 * Intent within the process, but only once AppContextHolder returns a context.
 */
package ai.bellalin.core

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class BridgeMessages {

    companion object {
        //NETWORK
        const val REQUEST = "request"
        const val RESPONSE = "response"
        const val URL = "url"
        const val RESPONSE_CODE = "response_code"

        //FOCUS CHANGE
        const val FOCUS_CHANGE = "focus_change"

        //MOCK RESPONSE
        const val MOCK_RESPONSE_TYPE = "mock_response_type"
        const val MOCK_RESPONSE = "mock_response"

        //AD LOAD
        const val CONFIG = "config"
        const val AD = "ad"

        //ADAPTER STATUS
        const val ADAPTER_LOAD = "adapter_load"
        const val ADAPTER_STATUS = "adapter_status"

        //AUCTION
        const val AUCTION_COMPLETE = "auction_complete"

        //SHARED_STATUS
        const val SHARED_STATUS = "shared_status"

        //AD RENDERING
        const val RENDERING_GETTER_SETTER_TYPE = "rendering_getter_setter_type"
        const val RENDERING_GETTER_SETTER_VALUE = "rendering_getter_setter_value"

        /**
         * If AppContextHolder has no context yet, the intent is dropped with no error or retry, so
         * callers cannot tell whether it was delivered.
         */
        fun send(intent: Intent) {
            AppContextHolder.getContext()?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
        }
    }

    enum class MessageType {
        NETWORK_REQUEST_RESPONSE,
        FOCUS_CHANGE,
        MOCK_RESPONSE_USE,
        ADAPTER_LOAD,
        ADAPTER_SHARE,
        AUCTION,
        RENDERING
    }

    /**
     * Compare against value rather than the enum name, because the forms differ: some values are
     * snake_case ("set_expand") and some are camelCase ("playVideo").
     */
    enum class BridgeCommand(val value: String) {
        OPEN("open"),
        CLOSE("close"),
        EXPAND("expand"),
        PLAY_VIDEO("playVideo"),
        RESIZE("resize"),

        SET_EXPAND("set_expand"),
        GET_EXPAND("get_expand"),
        SET_RESIZE("set_resize"),
        GET_RESIZE("get_resize"),
        GET_MAX_SIZE("get_max_size"),
        GET_PLACEMENT_TYPE("get_placement_type"),
        GET_STATE("get_state"),
        GET_SCREEN_SIZE("get_screen_size"),
        GET_DEFAULT_POSITION("get_default_position"),
        GET_CURRENT_POSITION("get_current_position"),
        GET_ORIENTATION("get_orientation"),
        SET_ORIENTATION("set_orientation"),

        CUSTOM_CLOSE("custom_close"),

        ERROR("error"),
        IS_VIEWABLE("is_viewable"),

        /**
         * For example, FIRE_AD_READY travels as "fireAdReady" and VIDEO_EVENT as "onVideoEvent",
         * not as their enum names.
         */
        FIRE_AD_READY("fireAdReady"),
        FIRE_AD_FAILED("fireAdFailed"),
        VIDEO_EVENT("onVideoEvent")
    }

    enum class LoadStatus {
        LOAD_SUCCESS,
        LOAD_FAILURE,
        LOAD_TIMED_OUT,
        AUCTION_COMPLETE,
        SHARED_AND_LOADING,
        CACHED
    }
}
