/*
 * Fetches mediation ads through the AdRequestFetcher base. The request URL comes from the
 * mediation client config, and responses are parsed as BellalinAdResponse and checked with its own
 * isValid. Each fetch first notifies the primary component.
 */
package ai.bellalin.prime

import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.core.AdRequestFetcher
import ai.bellalin.core.ServiceType
import org.json.JSONObject

internal class MediationAdProvider : AdRequestFetcher() {

    override fun parseResponse(jsonResponse: JSONObject): AdResponse? =
        BellalinAdResponse.buildParser().fromJSON(jsonResponse, BellalinAdResponse::class.java)

    /**
     * The mediation client config url serves as the request url.
     */
    override val requestUrl: String
        get() = (PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT) as MediationClientConfig).url

    /**
     * The cast assumes the response came from parseResponse.
     */
    override fun isValidResponse(adResponse: AdResponse): Boolean =
        (adResponse as BellalinAdResponse).isValid()

    override suspend fun fetchAd(
        adRequest: AdRequest,
        adNetworkTimeOut: Int
    ): AdResponse {
        // Skipped when no primary component is set; the fetch still proceeds.
        SdkInitializer.primaryComponent?.onAdRequest()
        return super.fetchAd(adRequest, adNetworkTimeOut)
    }
}
