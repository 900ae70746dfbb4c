/*
 * Sends app-launch and app-open analytics events and keeps the session id that ties them together.
 * init stores a weak context and resolves the analytics config. If a PPID is known, it starts a
 * coroutine that sends APP_LAUNCH on the first run, or APP_OPEN once the launch flag is saved in
 * the store. Foreground and background callbacks stamp elapsed-realtime times in the store, and
 * the gap between them decides whether APP_OPEN reuses or rotates the session id. init must run
 * before tracking, because the config and context fields are lateinit.
 */
package ai.bellalin.prime

import ai.bellalin.analytics.AnalyticsRequest
import ai.bellalin.analytics.AnalyticsRequest.Extension.Event
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.AnalyticsConfigs
import ai.bellalin.core.AdComponent
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.NetworkRequest
import ai.bellalin.core.ServiceType
import ai.bellalin.core.UserInfo
import ai.bellalin.sdk.BellalinSdk
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.abs

internal object AnalyticsManager : AdComponent {
    /**
     * With a SupervisorJob, a failing event coroutine does not cancel the scope, so the scope can
     * still launch after cancelChildren.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private lateinit var session: AnalyticsStore
    private lateinit var analyticsConfig: AnalyticsConfigs
    private lateinit var contextRef: WeakReference<Context>

    init {
        // An object's init block runs on first access. Registration and the first attempt
        // timestamp therefore happen before init(context) can run.
        SdkInitializer.primaryComponent = this
        session = AnalyticsStore()
        session.adAttemptTs = SystemClock.elapsedRealtime()
    }

    fun init(context: Context) {
        contextRef = WeakReference(context)
        // The cast throws ClassCastException if the resolved config is not AnalyticsConfigs.
        analyticsConfig = PrimeModule.resolveConfig(ServiceType.TYPE_ANALYTICS) as AnalyticsConfigs
        // With no PPID, this init call sends no event at all.
        if (UserInfo.getPpid() != null) {
            scope.launch { trackAppLaunch() }
        }
    }

    override fun onForeground() {
        // App returned to foreground
        session.adAttemptTs = SystemClock.elapsedRealtime()
    }

    internal fun cancelScope() {
        // App going to background.
        if (session.adAttemptTs != Long.MIN_VALUE) {
            // This stamp is compared with adAttemptTs in getSessionElapsed when the next APP_OPEN
            // picks its session id.
            session.appBgTs = SystemClock.elapsedRealtime()
        }
        // Cancels the running coroutines only, so the scope can launch again on the next
        // foreground.
        scope.coroutineContext.cancelChildren()
    }

    private suspend fun trackAppLaunch() {
        // The saved launch flag separates the first-ever launch from later opens.
        val isLaunched = session.getEventStatus(LaunchType.APP_LAUNCH.value)
        if (isLaunched) {
            // Create new app open event for session
            sendEvent(createEvent(LaunchType.APP_OPEN, getOrCreateSessionId()))
            return
        }
        // Generate sessionID now
        val id = UUID.randomUUID().toString()
        session.apply {  // Persist session Id for future use
            sid = id
        }
        sendEvent(createEvent(LaunchType.APP_LAUNCH, id))
        // The flag is set only after sendEvent returns. If the coroutine is cancelled before that,
        // the next launch sends APP_LAUNCH again with a new id.
        session.setEventStatus(LaunchType.APP_LAUNCH.value, true)
    }

    private fun createEvent(
        eventType: LaunchType,
        sid: String
    ): Event {
        return Event().apply {
            name = eventType.value
            info = JSONObject().apply {
                when (eventType) {
                    LaunchType.APP_LAUNCH -> {
                        // Wall-clock millis, as installTs is.
                        put("ts", System.currentTimeMillis())
                        // installTs is an empty string when the context has been collected.
                        put("installTs", getInstallTime())
                    }

                    LaunchType.APP_OPEN -> {
                        put("ts", System.currentTimeMillis())
                    }

                    else -> { }
                }
            }
            this.sid = sid
        }
    }

    private fun getInstallTime(): String {
        return contextRef.get()?.let {
            it.packageManager.getPackageInfo(
                it.packageName,
                0
            ).firstInstallTime.toString()
        } ?: ""
    }

    /**
     * Example: background at 10,000 and foreground at 1,810,000 give 1,800,000 ms. abs keeps the
     * gap positive even though the stamps are taken in either order.
     */
    private fun getSessionElapsed() =
        if (session.adAttemptTs != Long.MIN_VALUE)
            abs(session.adAttemptTs - session.appBgTs)
        else Long.MIN_VALUE

    private fun getOrCreateSessionId(): String {
        // The comparison is strict. A gap of 1,800,000 against a sessionLength of 1,000,000
        // rotates the id, while a gap equal to sessionLength keeps the stored one.
        return if (getSessionElapsed() > analyticsConfig.sessionLength) {
            val id = UUID.randomUUID().toString()
            session.sid = id
            id
        } else session.sid
    }

    private suspend fun sendEvent(event: Event) {
        // The !! throws NullPointerException when the config has no event section.
        val url = analyticsConfig.event!!.url
        val maxRetries = analyticsConfig.event!!.maxRetries
        val retryInterval = analyticsConfig.event!!.retryInterval
        val retryTimeout = analyticsConfig.event!!.retryTimeOut
        val requestParams = EventRequest(
            eventPayLoadInJSon = buildRequestJson(event),
            eventContentType = NetworkRequest.ContentType.APPLICATION_JSON,
            eventRequestType = NetworkRequest.HttpMethod.POST,
            eventUrl = analyticsConfig.event!!.url,
            eventPayLoadInMap = mutableMapOf("version" to "1.0.0")
        )

        val pendingEvent = PendingEvent(
            url = url,
            retryCount = maxRetries,
            retryInterval = retryInterval,
            retryTimeOut = retryTimeout,
            request = requestParams
        )
        // Retry count, interval and timeout come from the config, so how each event is retried
        // depends on the config.
        EventReporter.reportEvent(pendingEvent)
    }

    private fun buildRequestJson(event: Event): JSONObject? {
        // The cast throws ClassCastException if the resolved config is not RootConfig. The !! on
        // appId throws if no app id is set.
        val config = PrimeModule.resolveConfig(ServiceType.TYPE_ROOT) as RootConfig
        return AnalyticsRequest(
            sdkVersion = BellalinSdk.getSDKVersion(),
            appId = AppContextHolder.getAppId()!!,
            rootConfig = config,
            events = listOf(event)
        ).toJson()
    }
}
