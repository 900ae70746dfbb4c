/*
 * Runs the SDK's server-to-server HTML banner, interstitial and rewarded ads end to end under
 * Robolectric, against a ClassServer shared by the whole class. Each test records listener
 * callbacks as strings in events and waits with idleUntil for the one it expects, then checks the
 * whole sequence. The page the SDK loaded into the RenderView is read back through its WebView
 * shadow. The page's script is played by calling its JsBridge directly. Full-screen ads are shown
 * by taking the intent the SDK started and building BellalinFullScreenActivity from it by hand.
 */
package ai.bellalin.rendering

import ai.bellalin.ClassServer
import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.core.AppContextHolder
import ai.bellalin.idleUntil
import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class BellalinHtmlAdsTest {
    private lateinit var activity: Activity
    /**
     * Callback names in arrival order; tests compare whole lists, so an extra or reordered
     * callback fails them.
     */
    private val events = mutableListOf<String>()
    /** The SDK reaches an ad's listener through a weak reference to the ad: the test keeps it. */
    private var ad: BellalinInterstitial? = null

    companion object {
        /**
         * Shared by every test in the class and stopped once, after the last one.
         */
        private val server = ClassServer()

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.showWindow()
        server.get()
        // The SDK outlives a test, the application does not: its views and screens start from this one.
        AppContextHolder.setContext(activity.application)
    }

    @Test
    fun `an s2s banner is rendered into the banner through RenderView`() {
        val banner = BellalinBanner(activity, "adUnit-bellalin-banner")
        banner.setBannerSize(AdSize(320, 50))
        // Added to the activity's content view so that the banner is attached to a window when it
        // loads.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner)
        banner.setAdListener(object : BellalinBannerAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinBanner) { events += "loaded" }
            override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) { events += "failed $status" }
            override fun onAdImpression(ad: BellalinBanner, bellalinAdData: BellalinAdData?) { events += "impression" }
            override fun onAdClicked(ad: BellalinBanner, params: HashMap<String, Any>) { events += "clicked" }
            override fun onUserLeftApplication(ad: BellalinBanner) { events += "left" }
        })
        banner.load()
        // The first callback must be the load; a failure would show here as "failed" followed by
        // its status.
        idleUntil { events.isNotEmpty() }
        assertEquals("loaded", events[0])
        val renderer = banner.findRenderer()!!
        // The shadow keeps the last loadDataWithBaseURL call; the page must open with the MRAID
        // script inline, ahead of the ad's markup.
        val page = shadowOf(renderer).lastLoadDataWithBaseURL.data
        assertTrue(page.startsWith("<script>" + BellalinRenderer.mraidScript + "</script>"))
        assertTrue(page.contains("Bellalin banner"))
        // The impression follows the load on its own schedule, so it gets a wait of its own.
        idleUntil { "impression" in events }

        // The user taps the ad and the page opens its landing page.
        val bridge = shadowOf(renderer).getJavascriptInterface("sdkController") as JsBridge
        // A touch down comes first: without a prior touch the SDK does not act on open, as
        // MraidRulesTest's open test shows.
        renderer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Calls the bridge as the page's script would, since no script runs in a WebView here.
        bridge.open("mraidBridge", "https://advertiser.example/landing")
        idleUntil { "left" in events }
        assertEquals(listOf("loaded", "impression", "clicked", "left"), events)
        // Leaving the app means a started activity whose data is the landing URL.
        assertEquals("https://advertiser.example/landing", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    /** Loads the ad unit's full-screen ad and shows it in BellalinFullScreenActivity, as the system starts it. */
    private fun showFullScreen(adUnitId: String): ActivityController<BellalinFullScreenActivity> {
        // Stored in the test's field before load, so the weak reference still resolves when
        // callbacks arrive.
        val ad = BellalinInterstitial(activity, adUnitId).also { this.ad = it }
        ad.setAdListener(object : BellalinInterstitialAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinInterstitial) { events += "loaded" }
            override fun onAdLoadFailed(ad: BellalinInterstitial, status: BellalinAdRequestStatus) { events += "failed $status" }
            override fun onAdDisplayed(ad: BellalinInterstitial) { events += "displayed" }
            override fun onAdImpression(ad: BellalinInterstitial, bellalinAdData: BellalinAdData?) { events += "impression" }
            override fun onAdDismissed(ad: BellalinInterstitial) { events += "dismissed" }
            override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) { events += "rewarded $rewards" }
        })
        ad.load()
        idleUntil { events.isNotEmpty() }
        // Only the load may have arrived so far; display and impression must wait for show.
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isAdReady())
        ad.show()
        // show() starts the screen through the application; the test waits until an intent is
        // recorded, then builds the activity from that intent.
        idleUntil { shadowOf(activity.application).peekNextStartedActivity() != null }
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(BellalinFullScreenActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(BellalinFullScreenActivity::class.java, intent).setup()
        screen.get().showWindow()
        // The impression is expected only once the full-screen activity is up with its window
        // shown.
        idleUntil { "impression" in events }
        return screen
    }

    @Test
    fun `an s2s interstitial is shown in BellalinFullScreenActivity and dismissed on back`() {
        val screen = showFullScreen("adUnit-bellalin-interstitial")
        val renderer = screen.get().window.decorView.findRenderer()!!
        assertTrue(shadowOf(renderer).lastLoadDataWithBaseURL.data.contains("Bellalin interstitial"))
        // Back finishes the screen; the controller then drives pause, stop and destroy, which the
        // system would do after a finish.
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        // Dismissed is awaited only after the screen has been destroyed.
        idleUntil { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression", "dismissed"), events)
    }

    @Test
    fun `the rewards of an s2s rewarded ad reach the app when the page unlocks them`() {
        val screen = showFullScreen("adUnit-bellalin-rewarded")
        val renderer = screen.get().window.decorView.findRenderer()!!
        (shadowOf(renderer).getJavascriptInterface("sdkController") as JsBridge).onRewardsUnlocked("bellalinMraidBridge")
        // The page unlocks the rewards through the bridge; the test expects the map passed to the
        // listener to hold exactly one entry, coins=5.
        idleUntil { events.any { it.startsWith("rewarded") } }
        assertEquals("rewarded {coins=5}", events.last())
    }
}
