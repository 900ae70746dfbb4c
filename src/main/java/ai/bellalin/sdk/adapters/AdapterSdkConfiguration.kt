/*
 * Carries the context, network JSON config, name and optional ad size that adapters receive.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.AdSize
import android.content.Context
import org.json.JSONObject

open class AdapterSdkConfiguration(
    val mContext: Context,
    val mNetworkConfig: JSONObject,
    val mTPName: String,
    val mAdSize: AdSize? = null
)
