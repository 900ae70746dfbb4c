/*
 * Replays the bundled secondary config through the manager's normal response path for the given
 * types, then broadcasts that JSON; a null config makes the !! throw.
 */
package ai.bellalin.core

import android.content.Intent

import org.json.JSONObject

/**
 * Feeds AssetConfigStore.getSecondaryConfig() through applyResponse as if it came from the server, then
 * broadcasts it.
 */
class MockResponseSender (
    private val configManager: ConfigManager,
    private val types: List<ServiceType>
) {
    suspend operator fun invoke() {
        val data: JSONObject? = AssetConfigStore.getSecondaryConfig()
        configManager.applyResponse(types, data!!)
        val intent = Intent(BridgeMessages.MessageType.MOCK_RESPONSE_USE.toString())
        intent.putExtra("mock_response_type", "config")
        // The config is read a second time here rather than reusing data.
        intent.putExtra("mock_response", AssetConfigStore.getSecondaryConfig()!!.toString())
        BridgeMessages.send(intent)
        return
    }
}
