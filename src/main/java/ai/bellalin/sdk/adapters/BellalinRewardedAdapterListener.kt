/*
 * Adds a reward callback, with a nullable reward map, to the interstitial listener events.
 */
package ai.bellalin.sdk.adapters

interface BellalinRewardedAdapterListener: BellalinInterstitialAdapterListener {
    fun onRewardsUnlocked(rewards: Map<Any, Any>?)
}
