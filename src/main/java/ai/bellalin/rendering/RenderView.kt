/*
 * Hosts an MRAID ad in a WebView and answers the ad script's calls. A StateMachine tracks the
 * MRAID view state; each change is broadcast to the page as stateChange, and the first DEFAULT
 * also broadcasts ready. Getters and setters on the bridge block with runBlocking on loader
 * classes or private suspend functions that run on scope. Calls such as resize, close, expand and
 * playVideo only launch on scope and return at once. initialize must run before load so the bridge
 * and clients exist when the page starts, and destroy cancels scope and unregisters the bridge.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.AdSettings
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.LogConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.PrimeModule
import ai.bellalin.rendering.controllers.mraid.ExpandProperties
import ai.bellalin.rendering.controllers.mraid.OrientationProperties
import ai.bellalin.rendering.controllers.mraid.ResizeProperties
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The MRAID WebView. It is built on a MutableContextWrapper of the app context, whose base is
 * switched to the Activity that hosts it; the page reaches it through JsBridge, registered as
 * sdkController, and the MRAID script is injected before the markup. Bridge calls come on the
 * WebView's bridge thread and wait for their work on the main thread through scope.
 */
class RenderView(
    override val placementType: AdRenderer.PlacementType,
    val listener: AdEventListener?
) : WebView(MutableContextWrapper(AppContextHolder.getContext()!!)), AdRenderer, MraidBridge {

    companion object {
        val TAG = RenderView::class.simpleName!!

        /**
         * The name the MRAID script calls the bridge by.
         */
        const val JS_INTERFACE_NAME = "sdkController"
    }

    /**
     * Main.immediate runs a launch at once when already on the main thread instead of posting it.
     * SupervisorJob keeps one failed child from cancelling the others. destroy cancels the whole
     * scope.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * The as cast throws if the resolved config is not a RenderConfig, so construction fails.
     */
    val mRenderConfig: RenderConfig =
        PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig

    /**
     * Allowed transitions come from StateTableInitializer. Callers treat a false result from
     * handleEvent as the step not being allowed from the current state and refuse the action.
     */
    val mStateMachine: StateMachine<ViewState, AdEvent> =
        StateMachine.create(ViewState.AVAILABLE, StateTableInitializer::configure) {
            onStateChanged()
        }

    /**
     * Set once the ad's status (ready, failed or unloaded) has been reported; later ones are only
     * logged.
     */
    val statusChanged = AtomicBoolean(false)

    /**
     * Starts at the full screen size read when the view is built. setExpandProperties replaces it
     * only with a valid parsed value, and useCustomClose changes it in place.
     */
    var mExpandProperties: ExpandProperties = ExpandProperties(
        AdSettings.screenSize().width, AdSettings.screenSize().height, false, true
    )
    /**
     * setOrientationProperties from the page replaces it only with a valid parsed value.
     */
    var mOrientationProperties: OrientationProperties = OrientationProperties(true, "none", "right")
    /**
     * Null until the page sets valid resize properties; resize is refused while it is null.
     */
    var mResizeProperties: ResizeProperties? = null

    /**
     * For a browser opened by expand, the inline ad it was opened from.
     */
    var originalRenderView: RenderView? = null

    /**
     * True while the ad's video overlay plays.
     */
    var mAdActive = false

    /**
     * The full-screen activity showing this ad (or the browser it expanded into), while it is up.
     */
    var mHostActivity: Activity? = null

    private val jsBridge = JsBridge(this)
    private val expander = RenderViewExpander(this)
    private val videoOverlayHost = VideoOverlayHost(this)
    /**
     * Set by expand and taken once by runDeferredAction when the full-screen screen opens.
     */
    private var deferredAction: (() -> Unit)? = null
    /**
     * Non-null only when the config enables custom tabs; openUrl then sends http and https URLs to
     * it.
     */
    private var customTabsLauncher: CustomTabsLauncher? = null
    /**
     * Uptime in ms of the last ACTION_DOWN; 0 means the ad has not been touched.
     */
    private var lastTouchTime = 0L
    /**
     * The last viewability sent to the page, so the page is told only when it flips.
     */
    private var viewable = false
    /**
     * Limits the impression to one per view.
     */
    private var impressionFired = false
    /**
     * Limits the ready broadcast to the first time the state becomes DEFAULT.
     */
    private var readyFired = false
    /**
     * Saved on the first resize or expand and cleared on close, so it keeps the position from
     * before the change.
     */
    private var defaultPosition: JSONObject? = null
    /**
     * The layout size saved before the first resize and restored by close.
     */
    private var defaultWidth = 0
    private var defaultHeight = 0

    override val markupType: AdRenderer.MarkupType = AdRenderer.MarkupType.HTML

    override val viewableAd: RenderView
        get() = this

    override val fullScreenEventsListener: AdRenderer.FullScreenEventsListener? =
        object : AdRenderer.FullScreenEventsListener {
            override fun onOpened() {
                // Only a full-screen placement counts its screen opening as the ad being
                // displayed; an expanded inline ad does not.
                if (placementType == AdRenderer.PlacementType.PLACEMENT_TYPE_FULLSCREEN) {
                    listener?.onAdDisplayed()
                }
                updateVisibility(true)
                // The deferred action, such as the end of an expand, runs only now that the screen
                // is up.
                scope.launch { LaunchDeferredActionCoroutine(this@RenderView).run() }
            }

            override fun onClicked(element: Any?) {
                listener?.onAdClicked()
            }

            override fun onClosed(element: Any?) {
                // An expanded inline ad goes back to DEFAULT and to its original parent. Any other
                // ad is closed through the state table, marked not viewable and dismissed.
                if (mStateMachine.getState() == ViewState.EXPANDED) {
                    mStateMachine.handleEvent(AdEvent.AD_CLOSE)
                    defaultPosition = null
                    expander.restoreToOriginalParent()
                } else {
                    mStateMachine.handleEvent(AdEvent.AD_CLOSE)
                    updateVisibility(false)
                    listener?.onAdDismissed()
                }
            }
        }

    /**
     * Custom tab events; they come on a binder thread.
     */
    private val browserCallback = object : BrowserCallback {
        override fun onBrowserScreenDisplayed() {
            // Opening the tab is reported like any opened URL, through onAdLoaded, after moving to
            // the main thread.
            scope.launch { listener?.onAdLoaded() }
        }

        override fun onBrowserScreenDismissed() {
            LogConfig.logger.logWithThrowable(TAG, "Custom tab dismissed")
        }

        override fun onScreenDisplayAttemptFailed(url: String) {
            scope.launch {
                // Falls back to an app that handles the URL. A null result means nothing opened
                // it, so nothing is reported.
                if (UrlHandler.handle(getContainerContext(), url, null) != null) {
                    listener?.onAdLoaded()
                }
            }
        }
    }

    /**
     * Page events from BellalinAdViewClient, which holds this weakly.
     */
    private val pageEventListener = object : PageEventListener {
        override fun onPageFinished() {
            // The page has loaded: the ad is ready unless it has reported its own status.
            if (mStateMachine.handleEvent(AdEvent.AD_LOAD_FINISHED)) {
                scope.launch { LaunchStatusCoroutine(this@RenderView, null).run() }
            }
        }

        override fun onError(errorReason: String) {
            // Uses the same status path as success, but with the reason set.
            scope.launch { LaunchStatusCoroutine(this@RenderView, errorReason).run() }
        }

        override fun onPageStarted() {
            LogConfig.logger.logWithThrowable(TAG, "Page started")
        }

        override fun onUrlOpening() {
            // A link in the ad is about to open.
            listener?.onAdClicked()
        }

        override fun onResume() {
            LogConfig.logger.logWithThrowable(TAG, "Page resumed")
        }

        override fun onUrlOpened() {
            // The link opened outside the app.
            listener?.onAdLoaded()
        }

        override fun onRenderProcessGone() {
            // The render process is gone and the view is about to be destroyed.
            scope.launch {
                LaunchStatusCoroutine(this@RenderView, WebViewError.WebViewCrash.message).run()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initialize() {
        // JavaScript runs the MRAID script and the bridge; DOM storage serves ads that use web
        // storage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Transparent, so the host layout shows wherever the ad does not paint.
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = BellalinAdViewClient(pageEventListener)
        webChromeClient = MraidConsoleClient()
        // Registered before load, because a WebView exposes an added interface only to pages
        // loaded after the call.
        addJavascriptInterface(jsBridge, JS_INTERFACE_NAME)
        // A null mraid config or cctEnabled false leaves customTabsLauncher null, and then every
        // URL goes to UrlHandler.
        if (mRenderConfig.mraid?.cctEnabled == true) {
            // The app context, so the service is unbound from the context that bound it.
            customTabsLauncher = CustomTabsLauncher(getContainerContext().applicationContext, browserCallback)
            customTabsLauncher?.bindConnector()
        }
    }

    /**
     * Loads the markup with the MRAID script in front of it.
     */
    fun load(html: String) {
        // Moves AVAILABLE to LOADING; the table has no load-start step from any other state, so a
        // second load leaves the state unchanged.
        mStateMachine.handleEvent(AdEvent.AD_LOAD_STARTED)
        // The script tag comes first, so window.mraid exists before the ad's own scripts run.
        loadDataWithBaseURL(
            null,
            "<script>" + BellalinRenderer.mraidScript + "</script>" + html,
            "text/html",
            "UTF-8",
            null
        )
    }

    fun injectJs(js: String) {
        // Launched on scope so evaluateJavascript runs on the main thread even when called from
        // the bridge thread.
        scope.launch { evaluateJavascript(js, null) }
    }

    /**
     * This is the MutableContextWrapper; its base is the app context until onAttachedToWindow sets
     * an Activity.
     */
    fun getContainerContext(): Context = context

    /**
     * A browser opened by expand counts as expanded because originalRenderView is set, whatever
     * its own state is.
     */
    fun isExpanded(): Boolean =
        originalRenderView != null || mStateMachine.getState() == ViewState.EXPANDED

    /**
     * True when the user touched the ad within the fraud detection timeout.
     */
    fun hasUserInteraction(): Boolean {
        // Example: a timeout of 2000, a touch at 10000 and now at 11500 give 1500 <= 2000, which
        // is true. A missing fraudDetection config gives a timeout of 0, so only a touch in the
        // same millisecond counts.
        val timeout = mRenderConfig.fraudDetection?.timeout ?: 0L
        return lastTouchTime > 0 && SystemClock.uptimeMillis() - lastTouchTime <= timeout
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_DOWN stamps the time, and every event still goes on to WebView.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            lastTouchTime = SystemClock.uptimeMillis()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Opens a clicked URL.
     */
    fun handleClick(url: String?) {
        // A null url is ignored; otherwise decoding and opening run on scope.
        url?.let { scope.launch { launchUrlOpen(it) } }
    }

    /**
     * Opens a web URL in a custom tab when the config allows it, any other URL (or a web URL no
     * custom tab could show) in the app that handles it; reports the user leaving once it opened.
     */
    fun openUrl(url: String) {
        val scheme = Uri.parse(url).scheme
        val launcher = customTabsLauncher
        if (launcher != null && (scheme == "http" || scheme == "https")) {
            launcher.openUrl(url)
        } else if (UrlHandler.handle(getContainerContext(), url, null) != null) {
            listener?.onAdLoaded()
        } else {
            // Neither path opened the URL, so the page gets an MRAID error for open.
            jsBridge.reportError("No app can open $url", "open")
        }
    }

    /**
     * Runs the action left to run once the full-screen screen is up, e.g. the end of an expand.
     */
    fun runDeferredAction() {
        // Cleared before the call, so the action runs at most once even if it leads back here.
        val action = deferredAction
        deferredAction = null
        action?.invoke()
    }

    /**
     * The ad is ready; an ad that says so before its page finished loading has finished loading.
     */
    fun setStatus() {
        // Example: show arrives while the page is still loading, so LOADING moves to DEFAULT,
        // which also broadcasts ready to the page.
        if (mStateMachine.getState() == ViewState.LOADING) {
            mStateMachine.handleEvent(AdEvent.AD_LOAD_FINISHED)
        }
        listener?.onAdRendered()
    }

    fun setStatus(errorReason: String) {
        listener?.onAdLoadFailed(errorReason)
    }

    fun onRestoredToParent() {
        // Recomputes viewability from isShown once the ad is back in its parent.
        updateVisibility(isShown)
        listener?.onAdCollapsed()
    }

    fun updateVisibility(visible: Boolean) {
        if (viewable != visible) {
            viewable = visible
            jsBridge.notifyViewableChange(visible)
        }
        val state = mStateMachine.getState()
        // Visibility while LOADING, EXPANDING or HIDDEN does not fire the impression; it waits for
        // a later visible moment in a shown state.
        if (visible && !impressionFired &&
            (state == ViewState.DEFAULT || state == ViewState.EXPANDED || state == ViewState.RESIZED)
        ) {
            impressionFired = true
            jsBridge.fireImpression()
            listener?.onAdImpression()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The ad counts as visible only when both the window and every parent view are visible.
        // The update is launched so it runs on the main thread in order with other work on scope.
        scope.launch { visibilityLaunch(visibility == View.VISIBLE && isShown) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Dialogs and the video overlay need the Activity this view now shows in.
        val parentContext = (parent as? View)?.context
        // Only a parent inside an Activity replaces the base context; other parents leave it as it
        // was.
        if (parentContext is Activity) {
            (context as MutableContextWrapper).baseContext = parentContext
        }
    }

    /**
     * Applies the properties to the full-screen activity showing the ad, if any.
     */
    fun setOrientationProperties(properties: OrientationProperties) {
        // Only a full-screen host activity is changed, so inline ads keep the app's orientation.
        val activity = mHostActivity ?: return
        // Example: forceOrientation "none" with allowOrientationChange false locks the current
        // orientation. With true or null it leaves the choice to the system.
        activity.requestedOrientation = when (properties.forceOrientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> if (properties.allowOrientationChange == false) {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    fun processGetMaxSize(): JSONObject {
        val root = rootView
        // Uses the root view's size in dp once it is laid out. Before layout the size is zero, so
        // the screen size is used instead.
        return if (root != null && root.width > 0 && root.height > 0) {
            JSONObject()
                .put("width", AdSettings.pxToDp(root.width))
                .put("height", AdSettings.pxToDp(root.height))
        } else {
            processGetScreenSize()
        }
    }

    fun processGetScreenSize(): JSONObject {
        val size = AdSettings.screenSize()
        return JSONObject().put("width", size.width).put("height", size.height)
    }

    /**
     * Where the ad was before it was expanded or resized; where it is, in the default state.
     */
    fun processGetDefaultPosition(): JSONObject {
        // defaultPosition is non-null only between the first resize or expand and the next close.
        return defaultPosition ?: processGetCurrentPosition()
    }

    fun processGetCurrentPosition(): JSONObject {
        val location = IntArray(2)
        // Screen coordinates in px, converted to dp along with the view's size.
        getLocationOnScreen(location)
        return JSONObject()
            .put("x", AdSettings.pxToDp(location[0]))
            .put("y", AdSettings.pxToDp(location[1]))
            .put("width", AdSettings.pxToDp(width))
            .put("height", AdSettings.pxToDp(height))
    }

    /**
     * Tells the ad of the new state; the first default state also makes it ready.
     */
    private fun onStateChanged() {
        val state = mStateMachine.getState()
        // Goes through injectJs, so it reaches the page on the main thread whichever thread
        // changed the state.
        injectJs("window.mraid.broadcastEvent('stateChange','" + state.stateName + "');")
        if (state == ViewState.DEFAULT && !readyFired) {
            readyFired = true
            injectJs("window.mraid.broadcastEvent('ready');")
        }
    }

    private suspend fun launchAdClick(url: String) {
        // async and await tie the work to scope while the caller suspends until it ends; an
        // exception inside is thrown again at await.
        scope.async {
            // Clicks without user interaction are ignored while fraud detection is enabled
            if (!hasUserInteraction()) {
                // The !! is reached only without user interaction, so a null fraudDetection throws
                // there and the exception resurfaces at await.
                if (mRenderConfig.fraudDetection!!.enabled) return@async
            }

            // The click is reported before the URL is opened.
            listener?.onAdClicked()
            handleClick(url)
        }.await()
    }

    private suspend fun launchUrlOpen(url: String) {
        scope.async {
            // URLDecoder turns '+' into a space and throws on a malformed percent escape before
            // openUrl runs.
            val processedUrl = URLDecoder.decode(url, "UTF-8")
            openUrl(processedUrl)
        }.await()
    }

    private suspend fun launchDeferredAction() {
        scope.async {
            runDeferredAction()
        }.await()
    }

    private suspend fun launchExpandProperties(properties: String) {
        scope.async {
            // The state is checked first, so an expanded ad keeps its current properties and the
            // page gets an error.
            if (mStateMachine.getState() == ViewState.EXPANDED) {
                jsBridge.reportError(
                    "setExpandProperties can't be called on an already expanded ad.",
                    "setExpandProperties"
                )
                return@async
            }
            // Malformed JSON throws here, while a null or invalid result keeps the previous
            // properties.
            ExpandProperties.getConvertor.fromJSON(JSONObject(properties), ExpandProperties::class.java)?.let {
                if (it.isValid) {
                    mExpandProperties = it
                }
            }
        }.await()
    }

    private suspend fun launchOrientationProperties(properties: String) {
        // A valid value is applied at once, so a full-screen host rotates right away; an inline ad
        // only stores it.
        scope.async {
            OrientationProperties.getConvertor.fromJSON(JSONObject(properties), OrientationProperties::class.java)?.let {
                if (it.isValid) {
                    mOrientationProperties = it
                    setOrientationProperties(mOrientationProperties)
                }
            }
        }.await()
    }

    /**
     * join() makes the caller wait until parsing finishes; a null or invalid result keeps the
     * previous mResizeProperties.
     */
    suspend fun resizeLaunch(json: String) {
        scope.launch {
            val properties = ResizeProperties.getConvertor.fromJSON(JSONObject(json), ResizeProperties::class.java)
            if(properties == null) {
                // Each refusal is reported to the page under resizeProperties, and the previous
                // properties stay.
                jsBridge.reportError("property obj is null, returning without setting resize properties", "resizeProperties")
            } else if(properties.isValid) {
                mResizeProperties = properties
            } else {
                jsBridge.reportError("Mandatory params not present, returning without setting resize properties", "resizeProperties")
            }
        }.join()
    }

    /**
     * join() makes the caller wait until updateVisibility has run inside scope.
     */
    suspend fun visibilityLaunch(visible: Boolean) {
        scope.launch {
            updateVisibility(visible)
        }.join()
    }

    // Allowed view state transitions: (from state, event) -> to state
    internal object StateTableInitializer {
        fun configure(graph: StateMachine.StateGraph<ViewState, AdEvent>) {

            with(graph) {
                // Load path: AVAILABLE becomes LOADING on load, and LOADING becomes DEFAULT when
                // the page finishes or the ad says it is ready.
                addTransition(ViewState.AVAILABLE, AdEvent.AD_LOAD_STARTED, ViewState.LOADING)
                addTransition(ViewState.LOADING, AdEvent.AD_LOAD_FINISHED, ViewState.DEFAULT)

                // Expand takes two steps: EXPANDING when it starts, and EXPANDED when the
                // full-screen screen runs the deferred action.
                addTransition(ViewState.DEFAULT, AdEvent.AD_EXPANDING, ViewState.EXPANDING)
                addTransition(ViewState.EXPANDING, AdEvent.AD_EXPAND, ViewState.EXPANDED)

                // Resize is added only from DEFAULT and RESIZED, and a repeated resize stays
                // RESIZED.
                addTransition(ViewState.DEFAULT, AdEvent.AD_RESIZE, ViewState.RESIZED)
                // Close from DEFAULT hides the ad; close from EXPANDED or RESIZED returns to
                // DEFAULT.
                addTransition(ViewState.DEFAULT, AdEvent.AD_CLOSE, ViewState.HIDDEN)

                addTransition(ViewState.EXPANDED, AdEvent.AD_CLOSE, ViewState.DEFAULT)
                // A resized ad goes straight to EXPANDED, matching expand, which skips
                // AD_EXPANDING in the RESIZED state.
                addTransition(ViewState.RESIZED, AdEvent.AD_EXPAND, ViewState.EXPANDED)
                addTransition(ViewState.RESIZED, AdEvent.AD_CLOSE, ViewState.DEFAULT)
                addTransition(ViewState.RESIZED, AdEvent.AD_RESIZE, ViewState.RESIZED)
            }
        }
    }

    // MraidBridge: called by JsBridge on the WebView's bridge thread.

    override fun getExpandProperties(): String {
        // ObjectRef carries the loader's output out of the coroutine, and runBlocking holds the
        // bridge thread until it is filled.
        val result = Ref.ObjectRef<String>()
        runBlocking { ExpandPropertiesLoader(this@RenderView, result)() }
        return result.element
    }

    override fun setExpandProperties(expandProperties: String) {
        runBlocking { launchExpandProperties(expandProperties) }
    }

    override fun handleVideoEvent(eventName: String, videoArguments: String?) {
        // Malformed arguments make JSONObject throw here, before anything is logged.
        val arguments = videoArguments?.let { JSONObject(it) }
        LogConfig.logger.logWithThrowable(TAG, "Video event: $eventName $arguments")
        // Only names that exactly match a QuartileEvent constant reach the listener; all others
        // are only logged.
        VideoView.QuartileEvent.values().firstOrNull { it.name == eventName }?.let {
            scope.launch { listener?.onVideoQuartile(it) }
        }
    }

    override fun useCustomClose(customClose: Boolean) {
        // Changes the current ExpandProperties object in place, without parsing or a validity
        // check.
        mExpandProperties.useCustomClose = customClose
    }

    override fun getOrientationProperties(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { OrientationPropertiesLoader(this@RenderView, result)() }
        return result.element
    }

    override fun open(url: String) {
        runBlocking { LaunchClickCoroutine(this@RenderView, url).run() }
    }

    override fun resize() {
        scope.launch {
            val properties = mResizeProperties
            val params = layoutParams
            // Refused when no valid resize properties were set, when the view has no layout
            // params, or when the current state has no resize step. Only DEFAULT and RESIZED have
            // one.
            if (properties == null || params == null || !mStateMachine.handleEvent(AdEvent.AD_RESIZE)) {
                jsBridge.reportError("resize is not allowed now", "resize")
                return@launch
            }
            // Only the first resize saves the defaults, so a series of resizes still restores the
            // original size.
            if (defaultPosition == null) {
                defaultPosition = processGetCurrentPosition()
                defaultWidth = params.width
                defaultHeight = params.height
            }
            // Example: width 320 sets params.width to dpToPx(320). The offsets move the view by
            // translation rather than by layout, so its parent's layout is unchanged.
            params.width = AdSettings.dpToPx(properties.width!!)
            params.height = AdSettings.dpToPx(properties.height!!)
            translationX = AdSettings.dpToPx(properties.offsetX!!).toFloat()
            translationY = AdSettings.dpToPx(properties.offsetY!!).toFloat()
            // Assigning layoutParams again makes the view lay out with the new size.
            layoutParams = params
            jsBridge.notifySizeChange(properties.width, properties.height)
        }
    }

    override fun invokeJSCallback(callback: String) {
        injectJs(callback)
    }

    /**
     * A full-screen ad or expanded ad closes its screen (which reports back through
     * fullScreenEventsListener); a resized ad returns to its default size; a default inline ad is
     * hidden.
     */
    override fun close() {
        scope.launch {
            val hostActivity = mHostActivity
            if (hostActivity != null) {
                hostActivity.finish()
            } else if (mStateMachine.getState() == ViewState.RESIZED) {
                // Size and translation go back to the values saved by the first resize.
                layoutParams?.let {
                    it.width = defaultWidth
                    it.height = defaultHeight
                    layoutParams = it
                }
                translationX = 0f
                translationY = 0f
                defaultPosition = null
                mStateMachine.handleEvent(AdEvent.AD_CLOSE)
                listener?.onAdCollapsed()
            } else if (mStateMachine.handleEvent(AdEvent.AD_CLOSE)) {
                visibility = View.GONE
                updateVisibility(false)
            }
        }
    }

    override fun playVideo(url: String) {
        scope.launch {
            // Uses the full-screen host first, or else the Activity that onAttachedToWindow set as
            // the base context.
            val activity = mHostActivity ?: (getContainerContext() as MutableContextWrapper).baseContext as? Activity
            if (activity == null) {
                jsBridge.reportError("No activity to play the video in", "playVideo")
                return@launch
            }
            mAdActive = true
            videoOverlayHost.playFullScreen(url, activity)
        }
    }

    override fun isViewable(): Boolean = viewable

    override fun getMaxSize(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { MaxSizeStringTask(result, this@RenderView)() }
        return result.element
    }

    /**
     * Moves the ad full screen, or opens url there in a browser; the expand completes once that
     * screen is up.
     */
    override fun expand(url: String?) {
        scope.launch {
            // Refused for full-screen placements and for states with no AD_EXPANDING step. A
            // RESIZED ad skips that step and only needs AD_EXPAND later.
            if (placementType == AdRenderer.PlacementType.PLACEMENT_TYPE_FULLSCREEN ||
                (mStateMachine.getState() != ViewState.RESIZED &&
                        !mStateMachine.handleEvent(AdEvent.AD_EXPANDING))
            ) {
                jsBridge.reportError("expand is not allowed now", "expand")
                return@launch
            }
            if (defaultPosition == null) {
                defaultPosition = processGetCurrentPosition()
            }
            // Runs when the full-screen screen opens. onAdExpanded fires only if the move to
            // EXPANDED succeeds.
            deferredAction = {
                if (mStateMachine.handleEvent(AdEvent.AD_EXPAND)) {
                    listener?.onAdExpanded()
                }
            }
            expander.expand(url, mExpandProperties)
        }
    }

    override fun getResizeProperties(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { ResizePropertiesLoader(this@RenderView, result)() }
        return result.element
    }

    override fun setOrientationProperties(orientationProperties: String) {
        runBlocking { launchOrientationProperties(orientationProperties) }
    }

    /**
     * The ad gives up: it is closed, unless its status was already reported.
     */
    override fun unload() {
        runBlocking { LaunchCloseCoroutine(this@RenderView).run() }
    }

    override fun setResizeProperties(resizeProperties: String) {
        runBlocking { resizeLaunch(resizeProperties) }
    }

    override fun getCurrentPosition(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { LaunchPositionCoroutine(this@RenderView, result).run() }
        return result.element
    }

    override fun getPlacementType(): String = placementType.typeName

    override fun getState(): String = mStateMachine.getState().stateName

    override fun getVersion(): String = BellalinRenderer.mraidVersion

    override fun notifyFailure(errorReason: String?) {
        // A null reason is passed on as an empty string, never as null.
        runBlocking { LaunchStatusCoroutine(this@RenderView, errorReason ?: "").run() }
    }

    override fun getOrientation(): Int = AdSettings.orientation

    override fun pause() {
        onPause()
    }

    override fun resume() {
        onResume()
    }

    override fun getDefaultPosition(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { DefaultPositionLoader(this@RenderView, result)() }
        return result.element
    }

    override fun getScreenSize(): String {
        val result = Ref.ObjectRef<String>()
        runBlocking { ScreenSizeLoader(this@RenderView, result)() }
        return result.element
    }

    /**
     * The ad is ready (bellalinMraid.fireAdReady).
     */
    override fun show() {
        runBlocking { LaunchStatusCoroutine(this@RenderView, null).run() }
    }

    override fun getNetworkType(): Int = DeviceInfo.networkType

    override fun onActionSuccess() {
        LogConfig.logger.logWithThrowable(TAG, "Action succeeded")
    }

    /**
     * A rewarded ad reports completion when the page unlocks the rewards.
     */
    override fun onRewardsUnlocked() {
        // Launched on scope because bridge calls arrive off the main thread.
        scope.launch { listener?.onAdCompleted() }
    }

    // AdRenderer

    /**
     * Nothing to prepare: initialize has set the view up.
     */
    override fun prepare() {
    }

    /**
     * Only DEFAULT counts as ready; loading, expanded, resized and hidden ads report not ready.
     */
    override fun isReady(): Boolean = mStateMachine.getState() == ViewState.DEFAULT

    override fun destroy() {
        // The scope is cancelled first, so no pending launch touches the view while it is torn
        // down.
        scope.cancel()
        customTabsLauncher?.release()
        customTabsLauncher = null
        videoOverlayHost.releasePlayer()
        // The bridge is removed and the view detached before super.destroy, because
        // WebView.destroy expects a view that is no longer attached.
        removeJavascriptInterface(JS_INTERFACE_NAME)
        (parent as? ViewGroup)?.removeView(this)
        super.destroy()
    }
}
