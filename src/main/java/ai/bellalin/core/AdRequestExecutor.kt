/*
 * Sends a PostAdRequest through a new HttpClient and wraps the request and its response in an
 * AdRequestResult.
 */
package ai.bellalin.core

internal class AdRequestExecutor(val postAdRequest: PostAdRequest) {
    suspend fun fetch(): AdRequestResult {
        val httpClient = HttpClient(postAdRequest)
        val response = httpClient.execute()
        return AdRequestResult(postAdRequest, response)
    }
}
