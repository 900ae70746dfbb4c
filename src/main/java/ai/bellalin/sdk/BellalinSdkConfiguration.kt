/*
 * Builds the SDK configuration from a context and an app id through a chained Builder. The build
 * type defaults to ROW and consent to null unless set; both stay mutable on the built object.
 */
package ai.bellalin.sdk

import ai.bellalin.common.sdk.BaseBellalinInit
import android.content.Context
import org.json.JSONObject

class BellalinSdkConfiguration private constructor(
    val context: Context,
    val appId: String,
    var consent: JSONObject? = null,
    var buildType: BaseBellalinInit.BellalinBuildType
) {

    class Builder(private val mContext: Context, private val mAppId: String) {
        private var buildType: BaseBellalinInit.BellalinBuildType = BaseBellalinInit.BellalinBuildType.ROW
        private var consent: JSONObject? = null

        fun setBuildType(buildType: BaseBellalinInit.BellalinBuildType): Builder {
            this.buildType = buildType
            return this
        }

        fun setConsent(consent: JSONObject?): Builder{
            this.consent=consent
            return this
        }
        fun build(): BellalinSdkConfiguration {
            return BellalinSdkConfiguration(
                this.mContext,
                this.mAppId.trim(),
                this.consent,
                this.buildType
            )
        }
    }
}
