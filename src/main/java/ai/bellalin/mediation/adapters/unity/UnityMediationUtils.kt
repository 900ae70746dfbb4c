/*
 * Holds the string keys and messages shared by the Unity adapters, plus a lookup that reads the
 * placement id from the line-item config, using an empty string as the fallback.
 */
package ai.bellalin.mediation.adapters.unity

import ai.bellalin.sdk.adapters.AdapterAdConfiguration

object UnityMediationUtils {
    const val ACTIVITY_CONTEXT = "Activity Context"
    const val MISSING_GAME_ID = "The gameId is either missing or invalid"
    const val BANNER_SIZE = "Banner Size"
    const val SDK_NOT_ADDED = "The Unity SDK is not added."
    const val UNITY_GAME_ID = "GAME_ID"
    const val UNKNOWN_ERROR = "UNKNOWN ERROR"
    const val PLACEMENT_ID = "PLACEMENT_ID"

    fun getAdUnitId(adapterConfiguration: AdapterAdConfiguration): String {
        return adapterConfiguration.mLineItemConfig.optString(PLACEMENT_ID, "")
    }
}
