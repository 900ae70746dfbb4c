package ai.bellalin.ads

/**
 * Revenue and placement data of a shown ad, from the bid reply's impression data.
 */
data class BellalinAdData(
    val adUnitId: String,
    val adUnitName: String,
    val adUnitFormat: String,
    val id: String,
    val currency: String,
    val publisherRevenue: Float,
    val networkName: String,
    val appVersion: String?,
    val lineItemId: String,
    val lineItemName: String,
    val lineItemType: String,
    val networkPlacementId: String,
    val country: String,
    val precision: String,
    val tierName: String,
    val creativeId: String?
)
