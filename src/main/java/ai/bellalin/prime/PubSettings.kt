/*
 * Mutable publisher ad settings; only adUnit is a constructor property, so data-class equality,
 * hashCode and copy use adUnit alone.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinNativeAdViewConfiguration

data class PubSettings(var adUnit: String) {

    var placement: String? = null
    var extras: Map<String, String>? = null
    var adSize: AdSize? = null
    var nativeViewConfig: BellalinNativeAdViewConfiguration? = null
    var enabled = false
}
