package ai.bellalin.prime

import android.os.SystemClock
import ai.bellalin.core.HttpClient
import ai.bellalin.core.LogConfig
import java.net.URLEncoder
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object EventReporter {
    private val tag = EventReporter::class.java.simpleName

    /**
     * ConcurrentLinkedQueue is an unbounded, thread-safe queue that stores elements in FIFO order
     */
    internal var eventQueue: Queue<PendingEvent> = ConcurrentLinkedQueue()
    private val reportScope = CoroutineScope(Dispatchers.Default + Job())
    private val retryScope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Returns once the send is launched, without waiting for the response. A failed send hands the
     * event to the retry queue.
     */
    internal suspend fun reportEvent(event: PendingEvent) {
        reportScope.launch {
            // Stamped before sending so that the retry delay is measured from this attempt.
            event.lastAttemptedTime = SystemClock.elapsedRealtime()
            LogConfig.logger.logWithThrowable(tag, "Event Being Reported - ${event.url}")
            if (HttpClient(event.request).execute().hasError()) {
                LogConfig.logger.logWithThrowable(
                    tag,
                    "Event Reporting failed. Retry will be attempted"
                )
                startRetry(event)
            }
        }
    }

    /**
     * Function to set the Bellalin HTTP call URL macros
     * @param url  URL string
     * @param macroName  URL string macro
     * @param replaceWith  the data to be replaced in String
     * @return Replaced Bellalin HTTP call URL string
     */
    internal fun replaceMacro(url: String, macroName: String, replaceWith: String): String {
        return try {
            url.replace(macroName, URLEncoder.encode(replaceWith, Charsets.UTF_8.displayName()))
        } catch (ex: Exception) {
            LogConfig.logger.logWithThrowable(tag, "Exception in replacing the macros", ex)
            // If encoding fails, the macro is removed rather than left in the URL.
            url.replace(macroName, "")
        }
    }

    /**
     * Each call launches its own drain loop. Concurrent loops share the queue, and poll gives any
     * one event to only one of them.
     */
    private fun startRetry(event: PendingEvent? = null) {
        retryScope.launch {
            event?.let {
                eventQueue.add(it)
            }
            var pendingEvent: PendingEvent? = null
            while (true) {
                if (eventQueue.isEmpty()) return@launch

                //It is required to get the next pending event with retry count greater than 0
                val nextEvent: PendingEvent? = eventQueue.poll()

                // Events whose retryCount is 0 or less are polled and dropped here, which is how
                // retries end.
                if (nextEvent != null && nextEvent.retryCount > 0) {
                    pendingEvent = nextEvent
                    break
                }
            }

            pendingEvent ?: return@launch
            //Add the difference of pending and current time to the sleep
            var delayTime = (pendingEvent!!.lastAttemptedTime + pendingEvent!!.retryInterval) - SystemClock.elapsedRealtime()
            // For example, with interval 5000 ms, last attempt at 10000 and now 12000, it waits
            // 3000 ms. An overdue event gives zero or less, and delay returns at once.
            if (delayTime < pendingEvent!!.retryInterval) {
                delay(delayTime)
            }

            while (true) {
                LogConfig.logger.logWithThrowable(
                    tag,
                    "Retry Attempt Remaining - ${pendingEvent?.retryCount}"
                )
                pendingEvent?.let {
                    it.lastAttemptedTime = SystemClock.elapsedRealtime()
                    val response = HttpClient(it.request).execute()
                    // A successful event is not requeued. A failed one goes back with one retry
                    // fewer.
                    if (response.hasError()) {
                        //Will check for retries remaining and add to event queue
                        it.retryCount = it.retryCount - 1
                        eventQueue.add(it)
                    }

                    pendingEvent = null
                    while (true) {
                        if (eventQueue.isEmpty()) return@launch
                        val nxtEvent: PendingEvent? = eventQueue.poll()
                        if (nxtEvent != null && nxtEvent.retryCount > 0) {
                            pendingEvent = nxtEvent
                            break
                        }
                    }
                }
                pendingEvent ?: return@launch
                //Add the difference of pending and current time to the sleep
                delayTime = (pendingEvent!!.lastAttemptedTime + pendingEvent!!.retryInterval) - SystemClock.elapsedRealtime()
                if (delayTime < pendingEvent!!.retryInterval) {
                    delay(delayTime)
                }
            }
        }
    }

    /**
     * Drains events already queued without adding a new one.
     */
    fun triggerRetry() {
        startRetry(null)
    }

    /**
     * Cancels the coroutines running on both scopes; the scopes can still launch later.
     */
    fun cancelScopes() {
        reportScope.coroutineContext.cancelChildren()
        retryScope.coroutineContext.cancelChildren()
    }
}
