/*
 * Adds a line item's JSON config and optional ad markup to the network set-up data. The markup
 * type defaults to 0.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.AdSize
import android.content.Context
import org.json.JSONObject

class AdapterAdConfiguration(
    context: Context,
    val mLineItemConfig: JSONObject,
    val mAdMarkup: Any? = null,
    val mAdMarkupType: Int = 0,
    networkConfig: JSONObject,
    tpName: String,
    adSize: AdSize? = null
) : AdapterSdkConfiguration(context, networkConfig, tpName, adSize) {
}
