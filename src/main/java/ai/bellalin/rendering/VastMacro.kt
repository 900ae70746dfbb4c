/*
 * Names the bracketed VAST macros that a tracker URL may contain, each holding the exact text to
 * replace.
 */
package ai.bellalin.rendering

/**
 * VAST macros that EventReporter.replaceMacros fills in tracker URLs; macro is the bracketed text
 * found in the URL.
 */
enum class VastMacro(val macro: String) {
    BREAK_POSITION("[BREAKPOSITION]"),
    TIMESTAMP("[TIMESTAMP]"),
    UNIVERSAL_AD_ID("[UNIVERSALADID]"),
    PLAYER_STATE("[PLAYERSTATE]"),
    ASSET_URI("[ASSETURI]"),
    CLICK_TYPE("[CLICKTYPE]"),
    INVENTORY_STATE("[INVENTORYSTATE]"),
    PLAYER_CAPABILITIES("[PLAYERCAPABILITIES]"),
    /**
     * Tracker.applyErrorCode replaces this one directly.
     */
    ERROR_CODE("[ERRORCODE]"),
    VAST_VERSIONS("[VASTVERSIONS]")
}
