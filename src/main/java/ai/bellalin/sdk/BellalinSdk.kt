/*
 * Exposes SDK start-up and version lookup through the companion object. Set-up runs only when the
 * base init check accepts the configuration; it then logs granted permissions and passes the
 * configuration and listener to SdkInitializer.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.prime.PrimeProductInfo
import ai.bellalin.prime.SdkInitializer

class BellalinSdk {

    companion object : BaseBellalinInit() {

        override fun initialize(
            configuration: BellalinSdkConfiguration,
            listener: BellalinSdkInitializationListener?
        ) {
            if (super.processInit(configuration, listener)) {
                // An empty array is passed as the permission list.
                printGrantedPermissions(configuration.context, arrayOf())

                SdkInitializer.initialize(configuration, listener)

            }
        }


        override fun getSDKVersion(): String {
            return PrimeProductInfo.getSdkVersion()
        }
    }

}
