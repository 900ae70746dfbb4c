package ai.bellalin.rendering

import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import java.net.URLDecoder
import kotlinx.coroutines.async
import org.json.JSONObject

class AdRenderer2 {
    private suspend fun launchAdClick(url: String) {
        getScope().async {
            // Clicks without user interaction are ignored while fraud detection is enabled
            if (!isUserInteracted()) {
                // The !! is reached only without user interaction, so a null fraudDetection throws
                // there and the exception resurfaces at await.
                if (mRenderConfig.fraudDetection!!.enabled) return@async
            }

            jsListener?.onAdClicked()
            adClick(url)
        }.await()
    }

    private suspend fun launchUrlOpen(url: String) {
        getScope().async {
            // URLDecoder turns '+' into a space and throws on a malformed percent escape before
            // openUrl runs.
            val processedUrl = URLDecoder.decode(url, "UTF-8")
            openUrl(processedUrl)
        }.await()
    }

    private suspend fun launchDeferredAction() {
        getScope().async {
            runDeferredAction()
        }.await()
    }

    private suspend fun launchExpandProperties(properties: String) {
        getScope().async {
            if (mStateMachine.state == ViewState.EXPANDED) {
                logger.logWarning(
                    "setExpandProperties can't be called on an already expanded ad.",
                    "setExpandProperties"
                )
                return@async
            }
            // Malformed JSON throws here, while a null or invalid result keeps the previous
            // properties.
            ExpandProperties.fromJSON(JSONObject(properties))?.let {
                if (it.isValid) {
                    mExpandProperties = it
                }
            }
        }.await()
    }

    private suspend fun launchOrientationProperties(properties: String) {
        getScope().async {
            OrientationProperties.fromJSON(JSONObject(properties))?.let {
                if (it.isValid) {
                    mOrientationProperties = it
                    setOrientationProperties(mOrientationProperties)
                }
            }
        }.await()
    }
}
