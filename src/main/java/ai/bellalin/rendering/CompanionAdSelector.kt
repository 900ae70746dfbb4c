package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.AdSettings
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.PrimeModule

/**
 * Picks the companion ad that fills the most of a width x height slot after aspect-preserving
 * scaling; returns null if none qualify.
 */
object CompanionAdSelector {

    /**
     * Read once, when the object is first touched, so the render config must already be loaded in
     * PrimeModule by then.
     */
    val companionViewability = (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig).getCompanionViewabilityConfig()

    fun selectCompanion(width: Double, height:Double, vastResponse: VastAd): CompanionAd? {
        // Doubles: a zero height gives Infinity or NaN here instead of throwing.
        val requestedAspectRatio = width / height
        var bestScaleRatio = 0.0
        // Starts below any real area, so the first companion that passes both checks is always
        // taken.
        var bestArea = -1.0
        var toReturn :CompanionAd? = null
        val requestedArea = width * height
        vastResponse.companionAds?.let {
            for(companionAd in it) {
                val originalWidth = companionAd.width.toDouble()
                val originalHeight = companionAd.height.toDouble()
                val companionAspectRatio = originalWidth/originalHeight
                var translatedWidth : Double
                var translatedHeight : Double
                // scale the creative into the available space, keeping its aspect ratio
                if (requestedAspectRatio>companionAspectRatio) {
                    translatedHeight = height
                    translatedWidth = (height/originalHeight)*originalWidth
                }  else {
                    translatedWidth = width
                    translatedHeight = (width/originalWidth)*originalHeight
                }
                // minDimensionRatio is a percentage. With 50 and a translated height of 250, an
                // original height under 125 is rejected.
                if(originalHeight < (companionViewability.minDimensionRatio/100.0)*translatedHeight ||
                    originalWidth < (companionViewability.minDimensionRatio/100.0)*translatedWidth) {
                    // FAIL; creative dimension below the configured share of the translated dimension, reject
                    continue
                }
                val translatedArea = translatedHeight * translatedWidth
                // minAreaRatio is a percentage of the slot area. With 80 and a 300x250 slot
                // (75000), translated areas up to 60000 are rejected.
                if(translatedArea <= (companionViewability.minAreaRatio/100.0) * requestedArea) {
                    //Fail; the available area is considerable more than the original creative, reject
                    continue
                }
                if (translatedArea > bestArea) {
                    // covers more of the available area than the best one so far
                    toReturn = companionAd
                    bestArea = translatedArea
                    // Holds the scale factor originalHeight / translatedHeight, not a width/height
                    // ratio. For example, 600x500 scaled to 300x250 gives 2.0.
                    bestScaleRatio = originalHeight / translatedHeight
                } else if (translatedArea ==bestArea) {
                    // same area: pick by how the scale ratio compares with the configured minimum ratio
                    val minRatio = AdSettings.getSettings().minRatio.toDouble()
                    val scaleRatio = originalHeight / translatedHeight
                    if (scaleRatio > bestScaleRatio && bestScaleRatio < minRatio
                        || bestScaleRatio > minRatio && scaleRatio < bestScaleRatio && scaleRatio > minRatio) {
                        toReturn = companionAd
                        bestScaleRatio = scaleRatio
                    }
                }
            }
        }
        // Null when companionAds is null or empty, or when every entry failed a check.
        return toReturn
    }
}
