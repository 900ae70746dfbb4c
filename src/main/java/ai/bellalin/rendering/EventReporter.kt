package ai.bellalin.rendering

import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.core.NetworkRequest.ContentType
import ai.bellalin.core.NetworkRequest.HttpMethod
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.EventRequest
import ai.bellalin.prime.PendingEvent
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.EventReporter as PrimeEventReporter
import androidx.annotation.VisibleForTesting
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * EventReporter class to report the events to the server
 * This utility reports event URLs through prime's EventReporter, replacing VAST macros where requested.
 *
 */
internal object EventReporter {
    /**
     * SupervisorJob keeps one failed send from cancelling the other sends on this scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The setter copies the retry settings into the fields that sendUrl reads. Those fields change
     * only when config is assigned.
     */
    private var config = MediationClientConfig.EventReporting()
        set(value) {
            field = value
            retryRequestCount = field.maxRetries
            retryInterval = field.retryInterval
            retryTimeOut = field.retryTimeOut
        }
    /**
     * These hold the default EventReporting values until loadConfig runs.
     */
    private var retryRequestCount = config.maxRetries
    private var retryInterval = config.retryInterval
    private var retryTimeOut = config.retryTimeOut

    fun loadConfig() {
        val config = PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT) as MediationClientConfig
        // This throws if the mediation config has no eventReporting section, or if the cast fails.
        this.config = config.eventReporting!!
    }

    /**
     * Cancels the pending events.
     */
    fun cancelPending() {
        // Only the children are cancelled, so events sent afterwards still run.
        scope.coroutineContext[Job]?.cancelChildren()
    }

    /**
     * Sends the event URL to the server.
     *
     * @param eventUrl The event URL to be sent.
     */
    private suspend fun sendUrl(eventUrl: String) {
        // Retry settings are read when the event is built, so a later loadConfig does not change
        // events already handed over.
        val event = PendingEvent(
            url = eventUrl,
            retryCount = retryRequestCount,
            retryInterval = retryInterval,
            retryTimeOut = retryTimeOut,
            request = EventRequest(
                HttpMethod.GET,
                eventContentType = ContentType.URL_ENCODED,
                eventUrl = eventUrl
            )
        )
        PrimeEventReporter.reportEvent(event)
    }

    /**
     * Sends the event URL to the server after replacing the macro with the provided macro data
     *
     * @param url The event URL to be sent.
     * @param macros Map of the macro key and value that is to be replaced in the event URL
     */
    fun sendWithMacros(url: String, macros: Map<String, String>) {
        scope.launch {
            // Macro replacement runs on the IO dispatcher, off the caller's thread.
            val eventUrl = replaceMacros(url, macros)
            sendUrl(eventUrl)
        }
    }


    /**
     * Replaces the macros in the event URL with the macro from the map passed
     *
     * @param eventUrl  The event URL to be sent.
     * @param macroData  A map of the macro and the value
     * @return The replaced event URL.
     */
    @VisibleForTesting
    fun replaceMacros(eventUrl: String, macroData: Map<String, String>): String {
        var url = eventUrl
        // BREAK_POSITION, TIMESTAMP and VAST_VERSIONS are always filled. The other macros are
        // replaced only when macroData has a value, and otherwise stay in the URL.
        VastMacro.values().forEach {
            when (it) {
                VastMacro.BREAK_POSITION -> {
                    url = PrimeEventReporter.replaceMacro(url, it.macro, "4")
                }
                VastMacro.TIMESTAMP -> {
                    // The format uses the device's default locale and time zone, and the string
                    // has no zone offset.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    val date = sdf.format(Date(System.currentTimeMillis()))
                    url = PrimeEventReporter.replaceMacro(url, it.macro, date)
                }
                VastMacro.UNIVERSAL_AD_ID,
                VastMacro.PLAYER_STATE,
                VastMacro.ASSET_URI,
                VastMacro.CLICK_TYPE,
                VastMacro.INVENTORY_STATE,
                VastMacro.PLAYER_CAPABILITIES -> {
                    if (macroData.containsKey(it.macro)) {
                        url = PrimeEventReporter.replaceMacro(url, it.macro, macroData[it.macro]!!)
                    }
                }
                VastMacro.ERROR_CODE -> {
                    macroData[it.macro]?.let { value ->
                        url = PrimeEventReporter.replaceMacro(url, it.macro, value)
                    }
                }
                VastMacro.VAST_VERSIONS -> {
                    url = PrimeEventReporter.replaceMacro(url, it.macro, "2,3,5,6,7,8,11,12")
                }
            }
        }
        return url
    }

    /**
     * Sends the specified event URL to the server asynchronously, without replacing macros.
     *
     * @param url The event URL to be sent.
     */
    fun sendUrlAsync(url: String, macros: Map<String, String>) {
        scope.launch {
            sendUrl(url)
        }
    }
}
