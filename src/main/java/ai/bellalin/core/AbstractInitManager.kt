/*
 * Drives SDK start-up and shutdown. initialize records consent and the app context, registers a
 * foreground listener and reports early failures. It then launches a primary job that wipes stored
 * data on a version change, fetches config, reports through provideCallback and starts secondary
 * components. Each foreground change cancels running primary and secondary jobs, then either
 * refetches config and starts secondary components or tears both down. Atomic flags make setup and
 * teardown of each component set happen at most once per cycle, while sdkInitialized gates
 * readiness and the success callback. All jobs share one supervisor scope on the default
 * dispatcher.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.content.Context
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

abstract class AbstractInitManager {

    /**
     * Set by initialize. The foreground listener cancels it before starting its own work.
     */
    var primaryJob: Job? = null

    /**
     * Replaced on every focus change. Each new job cancels the job it replaced.
     */
    var secondaryJob: Job? = null

    /**
     * Read by the foreground listener so that a later successful config fetch can still report to
     * the caller.
     */
    var initListenerRef: WeakReference<BellalinSdkInitializationListener>? = null

    /**
     * Set to true only after fetchConfig succeeds, either in the start job or on a foreground
     * change.
     */
    var sdkInitialized = false

    private var foregroundListener: AppForegroundMonitor.FocusListener? = null

    /**
     * A SupervisorJob keeps a failure in one launched job from cancelling the scope or the other
     * jobs.
     */
    private val scopeJob: CompletableJob = SupervisorJob()

    /**
     * compareAndSet on this flag and the next lets only one concurrent caller set up or tear down
     * each component set.
     */
    var primaryFlag = AtomicBoolean(false)

    var secondaryFlag = AtomicBoolean(false)

    private val scope: CoroutineScope = CoroutineScope(scopeJob + Dispatchers.Default)

    companion object {
        val TAG: String = AbstractInitManager::class.java.simpleName
    }

    protected abstract fun getSdkVersion(): String

    abstract suspend fun deInitPrimaryComponents()

    protected abstract suspend fun initPrimaryComponents(context: Context?): Boolean

    abstract suspend fun fetchConfig(context: Context?):Boolean

    abstract fun getRequiredConfigs():Array<ServiceType>

    suspend fun deInitialize() {
        // Clearing each flag here lets a later initPrimary or initSecondary run its setup again.
        if (primaryFlag.compareAndSet(true, false)) {
            LogConfig.logger.logWithThrowable(TAG, "DeInitializing Primary components")
            deInitPrimaryComponents()
        }
        if (secondaryFlag.compareAndSet(true, false)) {
            LogConfig.logger.logWithThrowable(TAG, "DeInitializing Secondary components")
            deInitSecondary()
        }
    }

    private fun deInitSecondary() {
        SecondaryComponents.deInit()
    }

    fun createCacheDirectory(context: Context) {
        val cacheDir = AppContextHolder.cacheDir(context)
        AppContextHolder.prepareDirectory(cacheDir, null)
        // mkdir returns false when the directory already exists, so the isDirectory check keeps
        // that case from being logged as a failure.
        if (!cacheDir.mkdir() && !cacheDir.isDirectory) {
            LogConfig.logger.logWithThrowable(TAG, "Cannot create bellalin cache directory")
        }
    }

    protected fun initSecondary() {
        if (secondaryFlag.compareAndSet(false, true)) {
            LogConfig.logger.logWithThrowable(TAG, "Initializing Secondary components")
            SecondaryComponents.init()
        }
    }

    fun isSdkReady(): Boolean {
        // True only when a context is set and config has been fetched successfully at least once.
        return AppContextHolder.getContext() != null && sdkInitialized
    }


    class AppForegroundListener(
        scope: CoroutineScope,
        abstractInitManager: AbstractInitManager,
    ) : AppForegroundMonitor.FocusListener {
        /**
         * Weak references keep the monitor from holding the manager or scope alive. If the scope
         * is gone, secondaryJob becomes null and no work runs.
         */
        val scopeRef = WeakReference(scope)

        val managerRef = WeakReference(abstractInitManager)

        companion object {
            val TAG: String = AppForegroundListener::class.java.simpleName
        }

        override fun onFocusChanged(isAppInForeground: Boolean) {
            AppContextHolder.getAppInForeground().set(isAppInForeground)
            val currentScope = scopeRef.get()
            val initManager = managerRef.get()
            // Captured before secondaryJob is overwritten, so the new job can still reach and
            // cancel the old one.
            val previousSecondaryJob =
                if (initManager != null && initManager.secondaryJob?.isActive == true) {
                    initManager.secondaryJob
                } else null

            initManager?.secondaryJob = currentScope?.launch {
                // stop any work still running before switching to the new state
                if (initManager?.primaryJob?.isActive == true) {
                    initManager.primaryJob?.cancelAndJoin()
                }
                if (previousSecondaryJob?.isActive == true) {
                    previousSecondaryJob.cancelAndJoin()
                }
                if (isAppInForeground) {
                    LogConfig.logger.logWithThrowable(TAG, "Initializing the components")
                    // Config fetch and secondary init run concurrently. The success callback fires
                    // only if no fetch has succeeded yet, so a start that failed because the
                    // device was offline is reported once a later fetch succeeds.
                    val componentsJob = async {
                        val sdkReady = initManager?.fetchConfig(AppContextHolder.getContext())
                        if(initManager?.sdkInitialized == false && sdkReady == true){
                            initManager.sdkInitialized = true
                            initManager.provideCallback(initManager.initListenerRef?.get())
                        }
                        sdkReady
                    }
                    val secondaryInitJob = async {
                        initManager?.initSecondary()
                    }
                    componentsJob.await()
                    secondaryInitJob.await()
                } else {
                    LogConfig.logger.logWithThrowable(TAG, "Deinitializing the components")
                    // Going to the background tears down both primary and secondary components.
                    initManager?.deInitialize()
                }
            }
        }
    }


    protected suspend fun initPrimary(context: Context?): Boolean {
        // A second call after a successful one skips all setup and reports true without calling
        // initPrimaryComponents again.
        if (primaryFlag.compareAndSet(false, true)) {
            LogConfig.logger.logWithThrowable(TAG, "Initializing primary components")
            // With a null context the app info load is skipped, but the session id and device info
            // are still set.
            if (context != null) AppInfo.loadAppInfo(context)
            SessionInfo.setSessionId(UUID.randomUUID().toString())
            DeviceInfo.init()
            // A failed load leaves the flag clear, so a later call tries again.
            return initPrimaryComponents(context).also { if (!it) primaryFlag.set(false) }
        }
        LogConfig.logger.logWithThrowable(TAG, "primary components already initialized")
        return true
    }

    protected fun onSdkVersionChanged(context: Context) {
        // A missing stored version, as on first run, also counts as a change and triggers the
        // wipe.
        if (isVersionChanged(context)) {
            // clear out all the data
            val clearedKeys = StorageCleaner.clearAll(context, keys = getStoreKeys())
            // Saves the keys returned by the cleaner and records the current version, so the next
            // start with the same version skips the wipe.
            AppContextHolder.saveStoreKeys(context, clearedKeys)
            AppContextHolder.storeSdkVersion(context, getSdkVersion())
            createCacheDirectory(context)
            LogConfig.logger.logWithThrowable(
                TAG, "SDK/Version has changed, cleared out the prefs/db"
            )
        }
    }

    private fun isVersionChanged(context: Context): Boolean {
        val oldVersion = AppContextHolder.getStoredSdkVersion(context)
        return if (oldVersion == null || oldVersion != getSdkVersion()) true
        else false
    }

    fun getStoreKeys(): List<String> {
        return KeyValueStore.keys.toList()
    }

    protected fun provideCallback(
        initListener: BellalinSdkInitializationListener?,
        message: String? = null
    ) {
        // The listener runs on the main thread, without a redispatch when already on it. A
        // non-null message reaches it wrapped in an Error, and null means success. The log below
        // may appear before the listener runs.
        scope.launch(Dispatchers.Main.immediate) {
            initListener?.onComplete(message?.let { Error(it) })
        }
        if (message == null) {
            LogConfig.logger.log(
                LogConfig.LogLevel.DEBUG,
                "[Bellalin]",
                "Bellalin SDK initialized with account id: ${AppContextHolder.getAppId()}"
            )
        } else {
            LogConfig.logger.log(LogConfig.LogLevel.ERROR, "[Bellalin]", message)
        }
    }

    fun initialize(
        configuration: BellalinSdkConfiguration,
        initListener: BellalinSdkInitializationListener?
    ) {
        ConsentInfo.setConsent(configuration.consent)
        // Consent is updated even on a repeat call. A ready SDK reports success at once, without
        // fetching config or registering again.
        if (isSdkReady()) {
            LogConfig.logger.logWithThrowable(TAG, "Sdk already initialized")
            provideCallback(initListener)
            return
        }
        AppContextHolder.setContext(configuration.context.applicationContext)
        val context = AppContextHolder.getContext()

        // The listener is registered before the reachability check, so an unreachable server at
        // start still gets a config fetch on later foreground changes, and its result is reported.
        if (context != null) registerForegroundListener(context)
        // Held weakly so the SDK does not keep the caller's listener alive after this start. The
        // start's own job holds it until it reports.
        initListenerRef = WeakReference(initListener)
        // This when has no else branch. Past it, the context is non-null and the device is online.
        when {
            context == null -> {
                LogConfig.logger.logWithThrowable(TAG, "Error initializing SDK due to null context")
                provideCallback(initListener, BellalinAdRequestStatus.UnKnownError.message)
                return
            }
            !NetworkUtils.isOnline(context) -> {
                val adRequestStatus = BellalinAdRequestStatus.ServerUnreachable
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "SDK failed to initialize -${adRequestStatus.message}"
                )
                provideCallback(initListener, adRequestStatus.message)
                return
            }
        }

        // The version check runs first, so any wipe happens before the app id and user state are
        // restored. Secondary components start whether or not the fetch succeeded.
        primaryJob = scope.launch {
            onSdkVersionChanged(context)
            AppContextHolder.setAppId(configuration.appId)
            UserInfo.restoreState()
            val sdkReady = fetchConfig(configuration.context)
            if(sdkReady){
                sdkInitialized = true
                provideCallback(initListener)
            }else{
                provideCallback(initListener, BellalinAdRequestStatus.ConfigFetchFailed.message)
            }
            initSecondary()
        }
    }

    private fun registerForegroundListener(context: Context) {
        // The null check keeps repeated initialize calls from adding more than one listener to the
        // monitor.
        if (foregroundListener == null) {
            foregroundListener =
                AppForegroundListener(scope, this).also {
                    AppForegroundMonitor.addListener(context, it)
                }
        }
    }
}
