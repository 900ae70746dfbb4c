package ai.bellalin.ads.exceptions

/**
 * Thrown when a BellalinBanner inflated from XML has no adUnitId attribute, or one that is not in
 * the adUnit-0123456789 form.
 */
class InValidAdUnitIdException :
    Exception("The adUnitId attribute is missing or not in the adUnit-0123456789 format")
