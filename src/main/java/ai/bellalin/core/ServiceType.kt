/*
 * Pairs each service kind with the fixed string held in its value property.
 */
package ai.bellalin.core

enum class ServiceType(val value: String) {
    TYPE_ROOT("root"),
    TYPE_SIGNALS("signals"),
    TYPE_RENDER("rendering"),
    TYPE_MEDIATION_CLIENT("primeAds"),
    TYPE_MEDIATION_SERVER("primeMediation"),
    TYPE_WRAP_CONFIG("wrapAds"),
    TYPE_ANALYTICS("analytics")
}
