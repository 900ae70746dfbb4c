/*
 * Describes a network SDK adapter: its version, an optional bid token, and set-up run at SDK start
 * or at ad load.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.sdk.BellalinSdkInitializationListener

interface BellalinBaseSDKAdapter {

    val networkSDKVersion: String

    /**
     * Returns null unless an adapter overrides it.
     */
    fun getBidToken(config: AdapterSdkConfiguration): String? = null

    fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error?

    fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener)

}
