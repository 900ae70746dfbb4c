/*
 * Declares the load, click, display, impression, dismiss and leave-app events that every format's
 * adapter listener inherits; a failed load carries an adapter status.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

/**
 * What every ad-format adapter reports to the SDK.
 */
interface BellalinBaseAdapterListener {
    fun onLoadSuccess()

    fun onLoadFailed(status: BellalinAdRequestStatus.AdapterAdRequestStatus)

    fun onAdClicked()

    fun onAdDismissed()

    fun onAdDisplayed()

    fun onAdImpression()

    fun onAdUserLeftApplication()
}
