/*
 * Checks the SDK's MRAID rules on inline and full-screen ads with no server. Markup is rendered
 * straight into an AdContainerView or a FullScreenAdController, and the page's calls are made on
 * the RenderView's JsBridge. Answers to the page are read two ways: from the bridge getters, and
 * from the last evaluated script, where the SDK's errors and events for the page land. A Recorder
 * appends each listener callback to events, and each test checks the full list. Screens the SDK
 * asks for are built by hand from the recorded intent; closed() ends their lifecycle and drains
 * the main looper before the state is checked.
 */
package ai.bellalin.rendering

import ai.bellalin.core.AppContextHolder
import ai.bellalin.idleUntil
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The MRAID rules, driven through JsBridge as the page's script calls it: a WebView runs no script
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class MraidRulesTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()
    /**
     * Namespace string passed as the first argument of every bridge call.
     */
    private val ns = "mraidBridge"

    /**
     * Inner, so every instance writes to this test's events; status and params are dropped, so
     * lists compare by callback name only.
     */
    private inner class Recorder<T> : AdEventAdapter<T>() {
        override fun onAdLoadSucceeded(ad: T?) { events += "loaded" }
        override fun onAdLoadFailed(ad: T?, status: String) { events += "failed" }
        override fun onAdDisplayed(ad: T?) { events += "displayed" }
        override fun onAdClicked(ad: T?, params: Map<Any?, Any?>) { events += "clicked" }
        override fun onAdExpanded(ad: T?) { events += "expanded" }
        override fun onAdCollapsed(ad: T?) { events += "collapsed" }
        override fun onAdDismissed(ad: T?) { events += "dismissed" }
        override fun onUserLeftApplication(ad: T?) { events += "left" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.showWindow()
        AppContextHolder.setContext(activity.application)
    }

    /**
     * The SDK registers its bridge on the WebView under sdkController, and the shadow returns that
     * object.
     */
    private val RenderView.page get() = shadowOf(this).getJavascriptInterface("sdkController") as JsBridge
    /**
     * The last script the SDK evaluated in the page, where its error messages and events for the
     * page are read.
     */
    private val RenderView.lastScript: String get() = shadowOf(this).lastEvaluatedJavascript

    /** An inline ad in a 320x50 container of the activity, after another view; its page loaded unless not asked to wait. */
    private fun inlineAd(waitForPage: Boolean = true): Pair<AdContainerView, RenderView> {
        val container = AdContainerView(activity)
        // A sibling view comes first, so the ad sits at index 1; the expand test checks that it
        // returns to that same index.
        container.addView(View(activity))
        // Fixed 320x50 layout params give the inline ad a place and a default size.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(container, FrameLayout.LayoutParams(320, 50))
        container.setListener(Recorder())
        // Renders markup directly, with no ad request; the load callback comes once the page has
        // finished.
        container.renderAd(RenderingManager.MARKUP_TYPE_HTML, "<div>ad</div>")
        // Skipping the wait leaves the ad in the loading state, which the state-table test needs.
        if (waitForPage) idleUntil { "loaded" in events }
        return container to container.renderingManager.adRenderer as RenderView
    }

    /** Starts the screen the SDK asked for, as the system does. */
    private fun startedScreen(): ActivityController<BellalinFullScreenActivity> {
        // nextStartedActivity takes the intent off the queue, so a later call gets null until the
        // SDK starts another.
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(BellalinFullScreenActivity::class.java.name, intent.component!!.className)
        // Idling after setup runs the work the SDK posted for the new screen before the test looks
        // at it.
        return Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).setup().also { idle() }
    }

    /** A full-screen ad, its page loaded. */
    private fun fullScreenAd(): Pair<FullScreenAdController, RenderView> {
        val controller = FullScreenAdController(activity)
        controller.setListener(Recorder())
        controller.renderAd(RenderingManager.MARKUP_TYPE_HTML, "<div>ad</div>")
        // Waits on readiness instead of on events, because a test may make two of these and events
        // would already hold "loaded".
        idleUntil { controller.isReady() }
        return controller to controller.renderingManager.adRenderer as RenderView
    }

    /**
     * Runs everything queued on the main looper now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ActivityController<BellalinFullScreenActivity>.closed() {
        // Only a screen that finished by its own path is torn down here.
        assertTrue(get().isFinishing)
        // After destroy, idling runs what the SDK posted, so the checks that follow see the ad's
        // state after the close.
        pause().stop().destroy()
        idle()
    }

    @Test
    fun `the state table allows MRAID's transitions and refuses the others`() {
        // Not waiting for the page keeps the ad in loading, where expand is refused.
        val (_, ad) = inlineAd(waitForPage = false)
        assertEquals("loading", ad.page.getState(ns))
        ad.page.expand(ns, null)
        assertTrue(ad.lastScript.contains("expand is not allowed now"))
        idleUntil { "loaded" in events }
        assertEquals("default", ad.page.getState(ns))

        // resize needs resize properties; then it may repeat, and expand from it
        ad.page.resize(ns)
        // Refused even from default, because no resize properties have been set yet.
        assertTrue(ad.lastScript.contains("resize is not allowed now"))
        ad.page.setResizeProperties(ns, """{"width":300,"height":100,"offsetX":0,"offsetY":0,"customClosePosition":"top-right","allowOffscreen":false}""")
        ad.page.resize(ns)
        // A second resize from resized is allowed and keeps the state.
        ad.page.resize(ns)
        assertEquals("resized", ad.page.getState(ns))
        // Expand from resized is allowed and starts a full-screen screen.
        ad.page.expand(ns, null)
        val screen = startedScreen()
        assertEquals("expanded", ad.page.getState(ns))
        // neither resize nor a second expand while expanded
        ad.page.resize(ns)
        assertTrue(ad.lastScript.contains("resize is not allowed now"))
        ad.page.expand(ns, null)
        assertTrue(ad.lastScript.contains("expand is not allowed now"))
        // The refused expand started no second screen.
        assertNull(shadowOf(activity.application).nextStartedActivity)

        // close: expanded -> default -> hidden, and nothing leaves hidden
        ad.page.close(ns)
        screen.closed()
        assertEquals("default", ad.page.getState(ns))
        // Close from default hides the ad: the view becomes GONE, and hidden is final.
        ad.page.close(ns)
        assertEquals("hidden", ad.page.getState(ns))
        assertEquals(View.GONE, ad.visibility)
        ad.page.expand(ns, null)
        ad.page.resize(ns)
        assertEquals("hidden", ad.page.getState(ns))
        // Refused calls and the close to hidden add no callback; only the expand and its close do.
        assertEquals(listOf("loaded", "expanded", "collapsed"), events)

        // an interstitial does not expand
        val (_, full) = fullScreenAd()
        full.page.expand(ns, null)
        assertTrue(full.lastScript.contains("expand is not allowed now"))
        assertEquals("default", full.page.getState(ns))
    }

    @Test
    fun `expand moves the ad into the full-screen activity and close puts it back in its place`() {
        val (container, ad) = inlineAd()
        // useCustomClose true: the screen must draw no close button of its own.
        ad.page.setExpandProperties(ns, """{"width":320,"height":480,"useCustomClose":true,"isModal":true}""")
        ad.page.expand(ns, null)
        val screen = startedScreen()
        // The ad's parent now belongs to the new screen: the RenderView itself has moved.
        assertSame(screen.get(), (ad.parent as View).context)
        // A placeholder with this id holds the ad's place in the container while the ad is
        // expanded, and is gone after close.
        assertNotNull(container.findViewById<View>(R.id.bellalinSdk_adDummyViewId))
        assertNull(screen.get().window.decorView.closeButton())
        assertEquals(listOf("loaded", "expanded"), events)
        // Expand properties are refused once expanded, and the page is told why.
        ad.page.setExpandProperties(ns, """{"width":320,"height":480,"useCustomClose":false,"isModal":true}""")
        assertTrue(ad.lastScript.contains("can't be called on an already expanded ad"))

        ad.page.close(ns)
        screen.closed()
        assertSame(container, ad.parent)
        // Back at index 1, behind the sibling view that inlineAd added.
        assertEquals(1, container.indexOfChild(ad))
        assertNull(container.findViewById<View>(R.id.bellalinSdk_adDummyViewId))
        assertEquals(listOf("loaded", "expanded", "collapsed"), events)

        // with a URL, a browser opens full screen and the ad stays in place
        ad.page.expand(ns, "https://advertiser.example/expanded")
        val browserScreen = startedScreen()
        val browser = browserScreen.get().window.decorView.findRenderer()!!
        assertEquals("https://advertiser.example/expanded", shadowOf(browser).lastLoadedUrl)
        assertSame(container, ad.parent)
        assertEquals("expanded", ad.page.getState(ns))
        // Back closes the browser screen; the ad returns to default, and the browser's WebView is
        // destroyed.
        browserScreen.get().onBackPressed()
        browserScreen.closed()
        assertSame(container, ad.parent)
        assertEquals(1, container.indexOfChild(ad))
        assertEquals("default", ad.page.getState(ns))
        assertTrue(shadowOf(browser).wasDestroyCalled())
        // Each expand and its collapse is reported, whichever kind of expand it was.
        assertEquals(listOf("loaded", "expanded", "collapsed", "expanded", "collapsed"), events)
    }

    @Test
    fun `resize sizes and moves the ad by its resize properties and close restores it`() {
        val (_, ad) = inlineAd()
        val density = activity.resources.displayMetrics.density
        // An expand and its close come first: the ad's default size is still the one to go back to.
        ad.page.expand(ns, null)
        val screen = startedScreen()
        ad.page.close(ns)
        screen.closed()
        // The sizes that a close after resize must bring back, whatever inlineAd's layout gave the
        // ad.
        val width = ad.layoutParams.width
        val height = ad.layoutParams.height

        // properties that are not valid are refused and keep the previous ones
        ad.page.setResizeProperties(ns, """{"width":300,"height":250,"offsetX":-1,"offsetY":0,"customClosePosition":"top-right","allowOffscreen":false}""")
        assertTrue(ad.lastScript.contains("Mandatory params not present"))
        // Only the offsets differ from the set accepted below; with no earlier properties, the
        // getter answers the string "null".
        assertEquals("null", ad.page.getResizeProperties(ns))
        ad.page.setResizeProperties(ns, """{"width":300,"height":250,"offsetX":10,"offsetY":20,"customClosePosition":"top-right","allowOffscreen":false}""")
        ad.page.resize(ns)
        assertEquals("resized", ad.page.getState(ns))
        // The page is told the new size in dp by a sizeChange event, which is the last script run.
        assertEquals("window.mraid.broadcastEvent('sizeChange', 300, 250);", ad.lastScript)
        // Properties are in dp, while layout params and translation are in px: at density 2, a
        // width of 300 gives 600 px and offsetX 10 gives a translationX of 20.
        assertEquals((300 * density).toInt(), ad.layoutParams.width)
        assertEquals((250 * density).toInt(), ad.layoutParams.height)
        assertEquals(10 * density, ad.translationX)
        assertEquals(20 * density, ad.translationY)

        // Close from resized goes straight back to default, with no screen to tear down, restoring
        // the saved size and clearing the offset.
        ad.page.close(ns)
        assertEquals("default", ad.page.getState(ns))
        assertEquals(width, ad.layoutParams.width)
        assertEquals(height, ad.layoutParams.height)
        assertEquals(0f, ad.translationX)
        // Close from resized reports collapsed, just as close from expanded does.
        assertEquals(listOf("loaded", "expanded", "collapsed", "collapsed"), events)
    }

    @Test
    fun `orientation properties set the orientation of the full-screen activity`() {
        val (controller, ad) = fullScreenAd()
        // Set before launch, so the screen takes the orientation when it is created.
        ad.page.setOrientationProperties(ns, """{"allowOrientationChange":true,"forceOrientation":"landscape","direction":"right"}""")
        controller.launchActivity()
        val screen = startedScreen().get()
        // forceOrientation landscape maps to sensor landscape, so the device may turn between the
        // two landscape sides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.requestedOrientation)

        ad.page.setOrientationProperties(ns, """{"allowOrientationChange":false,"forceOrientation":"none","direction":"right"}""")
        // Properties set after launch change the running screen at once; allowOrientationChange
        // false with forceOrientation none locks the screen as it is.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.requestedOrientation)
        // properties without every field are not taken
        ad.page.setOrientationProperties(ns, """{"forceOrientation":"portrait"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.requestedOrientation)
        // The stored properties are still the last complete set.
        val properties = JSONObject(ad.page.getOrientationProperties(ns)!!)
        assertEquals(false, properties.getBoolean("allowOrientationChange"))
        assertEquals("none", properties.getString("forceOrientation"))
    }

    @Test
    fun `a full-screen ad closes from its page, and draws no close button when it has its own`() {
        // A full-screen ad that never sets useCustomClose gets the SDK's close button, an
        // ImageButton in the screen.
        val (plain, _) = fullScreenAd()
        plain.launchActivity()
        val plainScreen = startedScreen()
        assertNotNull(plainScreen.get().window.decorView.closeButton())

        val (custom, ad) = fullScreenAd()
        // Set before launch, so the screen is built without the button.
        ad.page.useCustomClose(ns, true)
        custom.launchActivity()
        val customScreen = startedScreen()
        assertNull(customScreen.get().window.decorView.closeButton())
        ad.page.close(ns)
        customScreen.closed()
        // Closing a full-screen ad moves it from default to hidden and dismisses it; the first
        // screen is never closed, so nothing of its follows "displayed".
        assertEquals("hidden", ad.page.getState(ns))
        assertEquals(listOf("loaded", "displayed", "loaded", "displayed", "dismissed"), events)
    }

    /**
     * Depth-first search of the view tree for the first ImageButton; null when there is none.
     */
    private fun View.closeButton(): ImageButton? = when (this) {
        is ImageButton -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).closeButton() }
        else -> null
    }

    @Test
    fun `open goes to the browser when no custom tab can show the page, and only after a touch`() {
        val (_, ad) = inlineAd()
        val started = shadowOf(activity.application)
        // An open with no touch before it is ignored: nothing starts, and no click is reported.
        ad.page.open(ns, "https://advertiser.example/landing")
        idle()
        assertNull(started.nextStartedActivity)

        // A touch down on the ad records the user interaction that the next open needs.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ad.page.open(ns, "https://advertiser.example/landing")
        idle()
        // The URL goes out in a plain view intent carrying it as the data.
        val browser = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://advertiser.example/landing", browser.dataString)
        // A working open reports a click, then the user leaving the app.
        assertEquals(listOf("loaded", "clicked", "left"), events)

        // a link that no app opens is an error for the page
        started.checkActivities(true)
        // The click is still reported, but there is no "left", since nothing opened, and the page
        // gets the error instead.
        ad.page.open(ns, "market://details?id=advertiser.example")
        idle()
        assertTrue(ad.lastScript.contains("No app can open market://details?id=advertiser.example"))
        assertEquals(listOf("loaded", "clicked", "left", "clicked"), events)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun `the getters answer the page in JSON, in dp`() {
        val (container, ad) = inlineAd()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // a frame: the container is laid out
        val metrics = activity.resources.displayMetrics
        // xhdpi gives density 2, so every dp answer is the pixel value halved and rounded.
        assertEquals(2f, metrics.density)
        // Rounds to the nearest dp, half up: 601 px gives 301 at density 2.
        fun dp(px: Int) = Math.round(px / metrics.density)
        val screen = JSONObject(ad.page.getScreenSize(ns)!!)
        assertEquals(dp(metrics.widthPixels), screen.getInt("width"))
        assertEquals(dp(metrics.heightPixels), screen.getInt("height"))
        val max = JSONObject(ad.page.getMaxSize(ns)!!)
        // The max size is measured from the ad's root view, not from the display metrics.
        assertEquals(dp(ad.rootView.width), max.getInt("width"))
        assertEquals(dp(ad.rootView.height), max.getInt("height"))
        // (a WebView has no frame under Robolectric: its size is 0x0)
        val location = IntArray(2).also { container.getLocationOnScreen(it) }
        // x and y are the container's position on screen in dp, while the width is the renderer's
        // own.
        val current = JSONObject(ad.page.getCurrentPosition(ns)!!)
        assertEquals(dp(location[0]), current.getInt("x"))
        assertEquals(dp(location[1]), current.getInt("y"))
        assertEquals(dp(ad.width), current.getInt("width"))
        // Before any resize, the default position equals the current one, string for string.
        assertEquals(current.toString(), ad.page.getDefaultPosition(ns))
        assertEquals("inline", ad.page.getPlacementType(ns))
        assertEquals("default", ad.page.getState(ns))
        val expand = JSONObject(ad.page.getExpandProperties(ns)!!)
        // With no setExpandProperties call, the expand size defaults to the screen size and custom
        // close is off.
        assertEquals(screen.getInt("width"), expand.getInt("width"))
        assertEquals(screen.getInt("height"), expand.getInt("height"))
        assertEquals(false, expand.getBoolean("useCustomClose"))
        // supports answers the strings "true" and "false", not JSON booleans.
        assertEquals("true", ad.page.supports(ns, "tel"))
        assertEquals("false", ad.page.supports(ns, "calendar"))

        // once resized and moved, the ad's default position is where it was
        ad.page.setResizeProperties(ns, """{"width":300,"height":250,"offsetX":5,"offsetY":7,"customClosePosition":"top-right","allowOffscreen":true}""")
        // allowOffscreen is true here, and the offsets are small.
        ad.page.resize(ns)
        val moved = JSONObject(ad.page.getCurrentPosition(ns)!!)
        // The offsets move the current position by the same number of dp: 5 across and 7 down.
        assertEquals(current.getInt("x") + 5, moved.getInt("x"))
        assertEquals(current.getInt("y") + 7, moved.getInt("y"))
        // The default position stays the one recorded before the resize.
        assertEquals(current.toString(), ad.page.getDefaultPosition(ns))
        // The getter returns the properties set last, here with a height of 250.
        assertEquals(250, JSONObject(ad.page.getResizeProperties(ns)!!).getInt("height"))
    }

    @Test
    fun `playVideo plays an mp4 over the activity until back`() {
        val (_, ad) = inlineAd()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val children = content.childCount
        // Only mp4 URLs are played; a webm URL is refused with an error to the page.
        ad.page.playVideo(ns, "https://advertiser.example/clip.webm")
        assertTrue(ad.lastScript.contains("invalid media playback URL"))
        ad.page.playVideo(ns, "https://advertiser.example/clip.mp4")
        idle()
        // The player arrives as exactly one new child of the content view: a container whose first
        // child is the player.
        assertEquals(children + 1, content.childCount)
        val player = (content.getChildAt(children) as ViewGroup).getChildAt(0) as FullScreenVideoPlayer
        assertEquals("https://advertiser.example/clip.mp4", shadowOf(player).videoURIString)
        assertTrue(player.isPlaying)
        // mAdActive holds while the video covers the activity.
        assertTrue(ad.mAdActive)
        // Back on the player removes it and its container together, and clears mAdActive.
        player.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
        assertEquals(children, content.childCount)
        assertFalse(ad.mAdActive)
    }
}
