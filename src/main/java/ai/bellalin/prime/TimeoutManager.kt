package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

internal class TimeoutManager {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Holds at most one job per scenario: starting a timer cancels the one it replaces. A finished
     * timer removes its own entry after its block runs.
     */
    val timeoutJobs: MutableMap<TimeoutScenario, Job> = ConcurrentHashMap()

    fun <T> startTimer(
        timeoutScenario: TimeoutScenario,
        delayInMillis: Long,
        block: suspend () -> T?
    ) {
        LogConfig.logger.logWithThrowable(
            TAG,
            "Start timer $timeoutScenario in ${Thread.currentThread().name}"
        )
        timeoutJobs.remove(timeoutScenario)?.cancel()
        val job = scope.launch {
            delay(delayInMillis)
            // The delay waits off the main thread, but the block always runs on Main, without
            // re-dispatch when already there.
            withContext(Dispatchers.Main.immediate) {
                LogConfig.logger.logWithThrowable(TAG, "Timer timed out for $timeoutScenario")
                block()
            }
            // Only this timer's own entry: the block may have started a new one.
            timeoutJobs.remove(timeoutScenario, coroutineContext.job)
        }
        timeoutJobs[timeoutScenario] = job
    }

    fun stopTimer(timeoutScenario: TimeoutScenario) {
        LogConfig.logger.logWithThrowable(
            TAG,
            "Stop timer $timeoutScenario in ${Thread.currentThread().name}"
        )
        if (timeoutJobs.containsKey(timeoutScenario)) {
            // Cancelling before the delay ends means the block never runs.
            timeoutJobs.remove(timeoutScenario)?.cancel()
        }
    }

    fun destroy() {
        LogConfig.logger.logWithThrowable(TAG, "Destroying timeout manager")
        // Once cancelled, this scope cannot run timers again; jobs launched later are cancelled at
        // once.
        scope.cancel()
        timeoutJobs.clear()
    }
}
