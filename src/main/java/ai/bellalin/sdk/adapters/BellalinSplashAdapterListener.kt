/*
 * Splash adapters report only the base adapter events and add none.
 */
package ai.bellalin.sdk.adapters

interface BellalinSplashAdapterListener : BellalinBaseAdapterListener
