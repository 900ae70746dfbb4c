/*
 * Ad formats with string names; only BANNER has a default 320x50 size.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize

enum class AdType(var adType: String,var adSize:AdSize?=null) {
    BANNER("banner", AdSize(320, 50)),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
    SPLASH("splash");
}
