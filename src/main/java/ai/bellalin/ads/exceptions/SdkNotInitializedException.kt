package ai.bellalin.ads.exceptions

/**
 * Thrown by every public ad class created before the SDK has finished initialising.
 *
 * @param adType the kind of ad being created, such as "banner".
 */
class SdkNotInitializedException(val adType: String) :
    Exception("The Bellalin SDK must be initialized before a $adType ad is created")
