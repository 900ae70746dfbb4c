/*
 * Holds the render service's configuration: MRAID, VAST, fraud detection, cache, companion and
 * viewability settings, each with in-code defaults. Viewability settings sit in maps keyed by
 * "base" or an ad format. The getters pick the format's entry, fall back to "base", then to a
 * fresh default object, so callers always get a non-null value. isValid walks every section in a
 * fixed order and rejects the config at the first missing or negative setting. toJson goes through
 * the shared companion converter, whose registrations give the element types of the list and map
 * fields.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.configs.Config
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.FieldKey
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListTypeToken
import ai.bellalin.core.MapAdapter
import ai.bellalin.core.ServiceType
import ai.bellalin.core.ValueProvider
import ai.bellalin.prime.AdType
import android.text.TextUtils
import org.json.JSONObject

/**
 * Passes TYPE_RENDER to the Config constructor, and getType reports the string value of that same
 * type.
 */
@KeepFieldsAndConstructors
class RenderConfig : Config(ServiceType.TYPE_RENDER) {

    /**
     * These section fields are nullable; isValid rejects the config when any of mraid,
     * fraudDetection, vast, companion or cache is null, while the getters substitute defaults
     * instead.
     */
    var mraid: Mraid? = Mraid()
    var vast: Vast? = Vast()

    /**
     * Keyed by BASE, BANNER, INTERSTITIAL or NATIVE. The empty HashMap defaults fail isValid,
     * which requires a BASE entry in each of these three maps.
     */
    var impressionViewability: MutableMap<String, ImpressionViewability>? = HashMap()
    var adViewability: MutableMap<String, AdViewability>? = HashMap()
    var videoViewability: MutableMap<String, VideoViewability>? = HashMap()
    var companion: CompanionViewability? = CompanionViewability()
    var cache: Cache? = Cache()
    var fraudDetection: FraudDetection? = FraudDetection()

    override fun getType(): String {
        return ServiceType.TYPE_RENDER.value
    }

    /**
     * Example: a map holding only "base" and "native" returns the native entry for AdType.NATIVE
     * and the base entry for AdType.BANNER. With a null map the apply block is skipped and a new
     * AdViewability with its defaults is returned.
     */
    fun getAdViewabilityConfig(adType: AdType) : AdViewability {
        adViewability?.apply {
            // Any other key in the map is ignored; only these four lookups can feed the result.
            val configBase = if (containsKey(BASE)) get(BASE) else null
            val configBanner = if (containsKey(BANNER)) get(BANNER) else null
            val configInterstitial = if (containsKey(INTERSTITIAL)) get(INTERSTITIAL) else null
            val configNative = if (containsKey(NATIVE)) get(NATIVE) else null

            return when(adType) {
                AdType.BANNER -> configBanner ?: configBase ?: AdViewability()

                AdType.INTERSTITIAL -> configInterstitial ?: configBase ?: AdViewability()

                AdType.NATIVE -> configNative ?: configBase ?: AdViewability()

                else -> {
                    // Ad types outside the three named ones always use the base entry, or the
                    // defaults if there is none.
                    configBase ?: AdViewability()
                }
            }
        }

        return AdViewability()
    }

    fun getCompanionViewabilityConfig() : CompanionViewability {
        return companion ?: CompanionViewability()
    }

    /**
     * Same lookup order as getAdViewabilityConfig: the format entry, then BASE, then a fresh
     * ImpressionViewability.
     */
    fun getImpressionViewabilityConfig(adType: AdType) : ImpressionViewability {
        impressionViewability?.apply {
            val configBase = if (containsKey(BASE)) get(BASE) else null
            val configBanner = if (containsKey(BANNER)) get(BANNER) else null
            val configInterstitial = if (containsKey(INTERSTITIAL)) get(INTERSTITIAL) else null
            val configNative = if (containsKey(NATIVE)) get(NATIVE) else null

            return when(adType) {
                AdType.BANNER -> configBanner ?: configBase ?: ImpressionViewability()

                AdType.INTERSTITIAL -> configInterstitial ?: configBase ?: ImpressionViewability()

                AdType.NATIVE -> configNative ?: configBase ?: ImpressionViewability()

                else -> {
                    configBase ?: ImpressionViewability()
                }
            }
        }

        return ImpressionViewability()
    }

    fun getVastConfig() : Vast {
        return vast ?: Vast()
    }

    /**
     * Takes no ad type, so a NATIVE entry, if present, overrides BASE for every caller; banner and
     * interstitial keys are never read here.
     */
    fun getVideoViewabilityConfig() : VideoViewability {
        videoViewability?.apply {
            val configBase = if (containsKey(BASE)) get(BASE) else null
            val configNative = if (containsKey(NATIVE)) get(NATIVE) else null

            return configNative ?: configBase ?: VideoViewability()
        }

        return VideoViewability()
    }

    /**
     * Checks run in order and return at the first failure, starting with Config's own validation;
     * later sections are not examined once one fails.
     */
    override fun isValid(): Boolean {
        if (!super.isValid()) {
            // Config is not valid
            return false
        }

        // There should be mraid config
        if (mraid == null || !mraid!!.isValid()) {
            return false
        }

        // There should be fraud detection
        if (fraudDetection == null || !fraudDetection!!.isValid()) {
            return false
        }

        // There should be vast config
        if (vast == null || !vast!!.isValid()) {
            return false
        }

        /**
         * Check for impression viewability configs
         */
        // There should be impression viewability
        impressionViewability?.apply {
            // The elvis after this block returns false when the map is null; apply yields the map
            // itself, so a non-null, non-empty map continues to the BASE check.
            if (isEmpty()) {
                return false
            }
        } ?: return false

        // There should be default impression viewability
        if (!impressionViewability!!.containsKey(BASE)) {
            return false
        }

        // None of the imp viewability configs should be invalid
        with(impressionViewability!!) {
            // Every entry is validated, including keys no getter reads, so one bad entry under any
            // key rejects the whole config.
            for ((_, config) in this) {
                if (!config.isValid()) {
                    return false
                }
            }
        }

        /**
         * Check for ad viewability configs
         */
        // There should be ad viewability
        adViewability?.apply {
            if (isEmpty()) {
                return false
            }
        } ?: return false

        // There should be default ad viewability
        if (!adViewability!!.containsKey(BASE)) {
            return false
        }

        // None of the ad viewability configs should be invalid
        with(adViewability!!) {
            for ((_, config) in this) {
                if (!config.isValid()) {
                    return false
                }
            }
        }

        /**
         * Check for video viewability configs
         */
        // There should be video viewability
        videoViewability?.apply {
            if (isEmpty()) {
                return false
            }
        } ?: return false

        // There should be default video viewability
        if (!videoViewability!!.containsKey(BASE)) {
            return false
        }

        // None of the video viewability configs should be invalid
        with(videoViewability!!) {
            for ((_, config) in this) {
                if (!config.isValid()) {
                    return false
                }
            }
        }

        /**
         * Check for companion viewability
         */
        // There should be companion
        companion?.apply {
            // Companion and cache only need to be present and valid; there is no map or
            // default-entry rule for them.
            if (!isValid()) {
                return false
            }
        } ?: return false

        /**
         * Check for cache config
         */
        // There should be a cache config
        cache?.apply {
            if (!isValid()) {
                return false
            }
        } ?: return false

        // Everything else is good
        return true
    }

    /**
     * Delegates to the companion converter, so the registered list and map adapters take part in
     * serialization.
     */
    override fun toJson(): JSONObject? {
        return converter.toJson(this)
    }

    @KeepFieldsAndConstructors
    class Mraid {
        /**
         * Evaluates to 432000; isValid only requires this and the retry values to be non-negative
         * and url to be non-empty.
         */
        var expiry = 60 * 60 * 24 * 5
        var retryCount = 3
        var retryInterval = 60 * 1000
        var url = "https://cdn.example/sdk/sdk/500/android/mraid.js"
        var cctEnabled = true

        fun isValid(): Boolean {
            return expiry >= 0 && retryCount >= 0
                && retryInterval >= 0
                && !TextUtils.isEmpty(url)
        }
    }

    @KeepFieldsAndConstructors
    class Vast {
        var maxWrapperLimit = 2

        var allowedMediaContentType: ArrayList<String> = arrayListOf(
            "video/mp4",
            "video/3gp"
        )

        var allowedCompanionContentType: ArrayList<String> = arrayListOf(
            "image/jpeg",
            "image/jpg",
            "image/png"
        )

        /**
         * An empty content type list makes the whole RenderConfig invalid, while a maxWrapperLimit
         * of zero still passes.
         */
        fun isValid(): Boolean {
            return maxWrapperLimit >= 0 && allowedCompanionContentType.isNotEmpty()
                    && allowedMediaContentType.isNotEmpty()
        }
    }

    @KeepFieldsAndConstructors
    class ImpressionViewability {
        var display: Impression? = Impression()
        var video: Impression? = Impression()

        /**
         * Returns display when non-null, otherwise a new Impression with default values;
         * getVideoConfig does the same for video.
         */
        fun getDisplayConfig() : Impression {
            display?.also {
                return it
            }

            return Impression()
        }

        fun getVideoConfig() : Impression {
            video?.also {
                return it
            }

            return Impression()
        }

        /**
         * Example: display null and a video with minTimeViewed -1 gives false; display null and a
         * valid video gives true.
         */
        fun isValid(): Boolean {
            // At least display or video config should be available.
            return !((display == null || !display!!.isValid())
                    && (video == null || !video!!.isValid()))
        }
    }

    @KeepFieldsAndConstructors
    class Impression {
        var minTimeViewed = 2000L
        var minPercentageViewed: Int = 50
        var pollingInterval = 1000L

        /**
         * Only signs are checked, so a minPercentageViewed above 100 still passes.
         */
        fun isValid(): Boolean {
            return minTimeViewed >= 0
                && minPercentageViewed >= 0
                && pollingInterval >= 0
        }
    }

    @KeepFieldsAndConstructors
    class VideoViewability {
        var minPercentageToPlay = 50
        var pollingInterval = 1000L

        fun isValid(): Boolean {
            return minPercentageToPlay >= 0
                    && pollingInterval >= 0
        }
    }

    @KeepFieldsAndConstructors
    class AdViewability {
        var minPercentageViewed = 50
        var pollingInterval = 1000L

        fun isValid(): Boolean {
            return minPercentageViewed >= 0
                    && pollingInterval >= 0
        }
    }

    @KeepFieldsAndConstructors
    class CompanionViewability {
        var minDimensionRatio = 33
        var minAreaRatio = 50

        fun isValid(): Boolean {
            return minDimensionRatio >= 0 && minAreaRatio >= 0
        }
    }

    @KeepFieldsAndConstructors
    class Cache {
        /**
         * As with the other viewability classes, validation only rejects negative values; zero
         * passes.
         */
        var cacheSize = 90L
        var cacheDuration = 3 * 1000L
        var fallbackTimer = 2 * 1000L

        fun isValid(): Boolean {
            return cacheSize >= 0 && cacheDuration >= 0
                    && fallbackTimer >= 0
        }
    }

    /**
     * isValid checks only timeout; enabled is never validated.
     */
    class FraudDetection {
        var timeout = 4 * 1000L
        var enabled = true

        fun isValid(): Boolean {
            return timeout >= 0
        }
    }

    companion object {
        /**
         * These strings are the map keys the getters and isValid look up; entries under other keys
         * are validated but never returned by a getter.
         */
        const val BASE = "base"
        const val BANNER = "banner"
        const val INTERSTITIAL = "interstitial"
        const val NATIVE = "native"

        /**
         * Construct JsonConverter object for this class
         */
        val converter = JsonConverter<RenderConfig>()
            .register(
                FieldKey("allowedMediaContentType", Vast::class.java), ListTypeToken(object :
                    ValueProvider<List<String>> {
                    // Each registration names a field by its property name and declaring class,
                    // and gives an adapter a factory for an empty container plus the element
                    // class, since generic element types are erased on the JVM. The name strings
                    // must match the properties above.
                    override fun get(): List<String> {
                        return ArrayList()
                    }
                },
                    String::class.java
                )
            )
            .register(
                FieldKey("allowedCompanionContentType", Vast::class.java), ListTypeToken(object :
                    ValueProvider<List<String>> {
                    override fun get(): List<String> {
                        return ArrayList()
                    }
                },
                    String::class.java
                )
            )
            .register(
                FieldKey("impressionViewability", RenderConfig::class.java), MapAdapter(object :
                    ValueProvider<Map<String, ImpressionViewability>> {
                    override fun get(): Map<String, ImpressionViewability> {
                        return HashMap()
                    }
                },
                    ImpressionViewability::class.java
                )
            )
            .register(
                FieldKey("adViewability", RenderConfig::class.java), MapAdapter(object :
                    ValueProvider<Map<String, AdViewability>> {
                    override fun get(): Map<String, AdViewability> {
                        return HashMap()
                    }
                },
                    AdViewability::class.java
                )
            )
            .register(
                FieldKey("videoViewability", RenderConfig::class.java), MapAdapter(object :
                    ValueProvider<Map<String, VideoViewability>> {
                    override fun get(): Map<String, VideoViewability> {
                        return HashMap()
                    }
                },
                    VideoViewability::class.java
                )
            )
    }
}
