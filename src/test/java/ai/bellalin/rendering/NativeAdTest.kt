/*
 * Exercises the native ad path end to end under Robolectric: BellalinNative loads an ad from the
 * ClassServer test server, Card binds it into a BellalinNativeAdContainer, and the container's
 * listener callbacks and the server's recorded tracker hits are checked. Time moves only through
 * runFor and runUntil, which step the paused main looper in 50 ms slices and draw the window's
 * texture views, so video playback and viewability polling advance. setUp records how many tracker
 * hits already exist, so hits() sees only the current test's. The served rendering config makes an
 * asset count as seen within a fraction of a second.
 */
package ai.bellalin.rendering

import ai.bellalin.ClassServer
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinNative
import ai.bellalin.ads.NativeAd
import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.ads.listeners.BellalinNativeAdLoadListener
import ai.bellalin.drawTextureViews
import ai.bellalin.rendering.models.NativeBaseAsset
import ai.bellalin.rendering.models.NativeOnClickModel
import ai.bellalin.rendering.models.NativeTextAsset
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Bellalin native ad of the stand-in (adUnit-bellalin-native): native JSON whose media is a
 * VAST video, loaded through BellalinNative and shown in a BellalinNativeAdContainer.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private lateinit var activity: Activity
    private lateinit var native: BellalinNative
    /**
     * Listener callback names in arrival order; JUnit builds a new instance per test, so the list
     * starts empty in each test.
     */
    private val events = mutableListOf<String>()
    /**
     * The size of the server's tracker log at setUp, which hits() drops so that earlier tests'
     * hits are not counted.
     */
    private var firstHit = 0

    companion object {
        /**
         * The block swaps the "rendering" config for RENDERING and registers Picasso's content
         * provider, which the image assets need.
         */
        private val standIn = ClassServer {
            replaceConfig("rendering", RENDERING)
            // An app gets Picasso's provider from its merged manifest; Robolectric creates none.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
        }
        /**
         * A getter, so every use of server goes through standIn.get() instead of keeping one
         * value.
         */
        private val server get() = standIn.get()

        /** The served rendering config, with assets counted as seen when half shows for 100 ms. */
        private val RENDERING = JSONObject("""{"mraid": {"url": "${'$'}{SERVER}/mraid.js"}, "vast": {},
            "impressionViewability": {"base": {"display": {"minTimeViewed": 100, "pollingInterval": 50},
                "video": {"minTimeViewed": 100, "pollingInterval": 50}}},
            "adViewability": {"base": {}}, "videoViewability": {"base": {"pollingInterval": 100}},
            "companion": {}, "cache": {}, "fraudDetection": {}}""")

        /**
         * Runs once after the whole class and stops the server shared by its tests.
         */
        @AfterClass
        @JvmStatic
        fun stopServer() = standIn.stop()
    }

    @Before
    fun setUp() {
        // Makes sure the server is running before the activity exists and before its tracker log
        // is counted.
        standIn.get()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        firstHit = server.trackerHits().size
    }

    /** Runs the main looper's clock on in small steps, the host drawing the screen at each. */
    private fun runFor(ms: Long, until: () -> Boolean = { false }) {
        // A wall-clock bound of 20 s, the only limit when runUntil passes Long.MAX_VALUE; when it
        // is passed, check throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 20_000
        var left = ms
        // until is checked before each step, so nothing runs if it already holds. ms is rounded up
        // to 50 ms steps: runFor(120) takes three steps, 150 ms of looper time.
        while (!until() && left > 0) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Advances the paused main looper's clock by 50 ms and runs every task that comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawTextureViews(activity.window.decorView)
            // Lets the player's thread and the HTTP calls catch up with the clock.
            Thread.sleep(5)
            left -= 50
        }
    }

    /**
     * With no time budget, this returns only once until holds, or it fails on the 20 s deadline.
     */
    private fun runUntil(until: () -> Boolean) = runFor(Long.MAX_VALUE, until)

    /** The tracker URLs the stand-in recorded in this test. */
    private fun hits() = server.trackerHits().drop(firstHit)

    /**
     * A prefix match, so hits("impression") takes "/track/vast/impression?from=ad" whatever its
     * query.
     */
    private fun hits(event: String) = hits().filter { it.startsWith("/track/vast/$event") }

    private fun loadAd(): NativeAd {
        var loaded: NativeAd? = null
        // The application context: the video asset's impression is then polled for, the text and
        // image assets' are checked before each draw of the container's window.
        native = BellalinNative(activity.applicationContext, "adUnit-bellalin-native")
        // fail inside onAdLoadFailed throws from the callback and ends the test at that point.
        native.setAdListener(object : BellalinNativeAdLoadListener() {
            override fun onAdLoadSucceeded(ad: NativeAd) { loaded = ad }
            override fun onAdLoadFailed(status: BellalinAdRequestStatus) = fail("load failed: ${status.message}")
        })
        native.load()
        // This returns only with loaded set, because runUntil otherwise throws, so the !! below
        // cannot fail.
        runUntil { loaded != null }
        return loaded!!
    }

    /** A container with a view for each asset of the served ad, in the activity's window. */
    private inner class Card(visible: Boolean = true) {
        /**
         * Generated ids let the container find each view through the set…ViewId calls below.
         */
        val title = TextView(activity).apply { id = View.generateViewId() }
        val cta = TextView(activity).apply { id = View.generateViewId() }
        val icon = BellalinImageView(activity).apply { id = View.generateViewId() }
        val adChoices = BellalinImageView(activity).apply { id = View.generateViewId() }
        val media = BellalinMediaView(activity).apply { id = View.generateViewId() }
        val container = BellalinNativeAdContainer(activity)

        /**
         * The icon is 48 x 48, AdChoices 16 x 16 and the media 320 x 180 pixels, which is the slot
         * size that media and companion choices are made for.
         */
        init {
            container.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(cta)
                addView(icon, 48, 48)
                addView(adChoices, 16, 16)
                addView(media, 320, 180)
            })
            container.setTitleViewId(title.id)
            container.setCTAViewId(cta.id)
            container.setIconViewId(icon.id)
            container.setAdChoicesViewId(adChoices.id)
            container.setMediaViewId(media.id)
            // GONE keeps every asset from being seen, so no impression fires until the test shows
            // the card.
            container.visibility = if (visible) View.VISIBLE else View.GONE
            container.setNativeAdListener(object : BellalinNativeAdListener() {
                override fun onAdImpression(data: BellalinAdData?) { events += "impression" }
                override fun onAdClicked(params: HashMap<String, Any>) { events += "clicked" }
                override fun onUserLeftApplication() { events += "left" }
                override fun onVideoStarted() { events += "started" }
                override fun onVideoPaused() { events += "paused" }
                override fun onVideoResumed() { events += "resumed" }
                override fun onVideoCompleted() { events += "completed" }
            })
            // setContentView replaces the window's content, so only the latest Card is on screen.
            activity.setContentView(container)
        }

        /**
         * Searches the media view's tree, which holds the player and its controller; !! fails the
         * test if the id is absent.
         */
        fun controls(id: Int): View = media.findViewById(id)!!
    }

    @Test
    fun `the native ad is rendered into the container's views, and bound to them again after a recycle`() {
        val ad = loadAd()
        val card = Card()
        card.container.setNativeAd(ad)
        assertEquals("Stand-in native ad", card.title.text)
        assertEquals("Open", card.cta.text)
        // The icon's drawable is expected right after setNativeAd, but the AdChoices image arrives
        // later, so the test steps the looper for it.
        assertNotNull((card.icon.getChildAt(0) as ImageView).drawable)
        runUntil { (card.adChoices.getChildAt(0) as ImageView).drawable != null }
        val player = card.media.getChildAt(0) as ViewGroup
        // Index 0 of the player must be the VideoView and index 2 the MediaControllerView.
        assertTrue(player.getChildAt(0) is VideoView && player.getChildAt(2) is MediaControllerView)

        // recycle must empty the three asset views; binding again adds back exactly one child to
        // each.
        card.container.recycle()
        assertEquals(listOf(0, 0, 0), listOf(card.icon.childCount, card.adChoices.childCount, card.media.childCount))
        card.container.setNativeAd(ad)
        assertEquals(listOf(1, 1, 1), listOf(card.icon.childCount, card.adChoices.childCount, card.media.childCount))
        assertTrue((card.media.getChildAt(0) as ViewGroup).getChildAt(0) is VideoView)
    }

    @Test
    fun `the impression is reported once every required asset has been seen, with the VAST impressions`() {
        val card = Card(visible = false)
        card.container.setNativeAd(loadAd())
        // Hidden for 500 ms, the card must produce no callback and no VAST impression hit.
        runFor(500)
        assertEquals(listOf<String>(), events)
        assertEquals(listOf<String>(), hits("impression"))

        card.container.visibility = View.VISIBLE
        runUntil { "impression" in events && hits("impression").size == 3 }
        // Keeps running after both conditions hold, so the equality checks below also catch
        // duplicate events.
        runFor(200)
        // "completed" is left out so the check does not depend on whether playback has already
        // ended.
        assertEquals(listOf("started", "impression"), events.filter { it != "completed" })
        // The ad's wrapper, the wrapper it names and the inline ad each have an Impression.
        assertEquals(setOf("ad", "wrapper", "inline"), hits("impression").map { it.substringAfter("from=") }.toSet())
        // Exactly one ad-level impression for this ad unit, even though three VAST impressions
        // fired.
        assertEquals(1, hits().count { it.startsWith("/track/impression?adUnit=adUnit-bellalin-native") })
    }

    @Test
    fun `an asset's click fires its trackers and opens its URL, in the browser when Custom Tabs fail, or by its intent's fallback`() {
        // This host has an http browser and no Custom Tabs service; nothing opens https.
        val app = shadowOf(activity.application)
        // With checkActivities(true), startActivity fails for an intent that no registered
        // activity resolves, which is how the Custom Tabs and https attempts fail.
        app.checkActivities(true)
        // The only browser, registered below for http VIEW intents alone.
        val browser = ComponentName("standin.browser", "standin.browser.BrowserActivity")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
            })
        }
        val card = Card()
        card.container.setNativeAd(loadAd())

        card.title.performClick()
        // The title's click ends in the http browser with the ad's landing URL.
        assertEquals(server.url() + "/landing/native", app.nextStartedActivity.dataString)
        // Opened with openMode 1: its intent: URL names an https page, so its fallback opens.
        card.adChoices.getChildAt(0).performClick()
        assertEquals(server.url() + "/landing/adchoices", app.nextStartedActivity.dataString)
        // Click trackers are sent asynchronously, so the test waits until both are recorded.
        runUntil { hits().containsAll(listOf("/track/native/click", "/track/native/adChoicesClick")) }
        // Each click reports clicked, then left, because each of them opened an activity.
        assertEquals(listOf("clicked", "left", "clicked", "left"), events.filter { it == "clicked" || it == "left" })
    }

    @Test
    fun `the VAST video plays through its quartiles, firing their trackers in order with the macros, then shows its companion`() {
        val card = Card()
        card.container.setNativeAd(loadAd())
        // Waits until a quarter of the video has played, so the pause below falls mid-playback.
        runUntil { hits("firstQuartile").isNotEmpty() }
        // button1 toggles play and pause; here it pauses.
        card.controls(android.R.id.button1).performClick()
        assertEquals(listOf("started", "paused"), events.filter { it != "impression" })
        // Shown again after a hide, the controller keeps the play icon of the paused video.
        val controller = (card.media.getChildAt(0) as ViewGroup).getChildAt(2) as MediaControllerView
        controller.hide()
        controller.show()
        // createdFromResId gives the resource the button's drawable came from, which must be the
        // play icon.
        assertEquals(android.R.drawable.ic_media_play, shadowOf((card.controls(android.R.id.button1) as ImageView).drawable).createdFromResId)
        // Resumes the video, which produces the "resumed" event.
        card.controls(android.R.id.button1).performClick()
        // Muted by default, so the first press unmutes.
        card.controls(android.R.id.button3).performClick()
        // Runs until the video completes and the companion has been shown and tracked.
        runUntil { "completed" in events && hits("companionView").isNotEmpty() && hits("complete").isNotEmpty() }

        assertEquals(listOf("started", "paused", "resumed", "completed"), events.filter { it != "impression" })
        val quartiles = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        // Turns "/track/vast/firstQuartile?asset=…" into "firstQuartile".
        val played = hits().map { it.substringAfter("/track/vast/").substringBefore('?') }
        // An exact list equality, so each quartile tracker fired once and in playback order.
        assertEquals(quartiles, played.filter { it in quartiles })
        assertTrue(played.containsAll(listOf("pause", "resume", "unmute")))
        val asset = "asset=" + URLEncoder.encode(server.url() + "/media/native-video.mp4", "UTF-8")
        // firstQuartile fired before the unmute and must end with the muted state; complete, fired
        // after it, only has to contain its asset and inventory parameters.
        assertTrue(hits("firstQuartile").single().endsWith("$asset&inventory=mautoplayed&player=mute%2Cautoplay&state=muted"))
        assertTrue(hits("complete").single().contains("$asset&inventory=autoplayed&player=mute%2Cautoplay"))
        // The companion in the video's place
        assertTrue(card.media.getChildAt(0) is ImageView)
    }

    @Test
    fun `a resize of the playing video keeps its position, not the one saved at an earlier pause`() {
        val card = Card()
        card.container.setNativeAd(loadAd())
        runUntil { hits("firstQuartile").isNotEmpty() }
        // A pause and a resume, so that a position is saved at the pause.
        card.controls(android.R.id.button1).performClick()
        card.controls(android.R.id.button1).performClick()
        // Lets playback move well past the position saved at the pause.
        runFor(300)
        val video = (card.media.getChildAt(0) as ViewGroup).getChildAt(0) as VideoView
        val position = video.currentPosition
        // Calls the listener directly, as a change of surface size would.
        video.surfaceTextureListener!!.onSurfaceTextureSizeChanged(video.surfaceTexture!!, 100, 100)
        // The position must not fall back to the one saved at the pause.
        assertTrue(video.currentPosition >= position)
    }

    @Test
    fun `an asset is seen once the configured share of it has shown for the configured time`() {
        // Half of it for 100 ms (RENDERING); a 100 x 100 view with 40, then 60 of its rows showing
        val view = View(activity)
        // The view spans rows 60 to 160 of a 100-row frame, so 40 of its 100 rows show, which is
        // 40 % and under the required half.
        val frame = FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(100, 100).apply { topMargin = 60 }) }
        activity.setContentView(frame, ViewGroup.LayoutParams(100, 100))
        val seen = mutableListOf<AdConstants.AssetType>()
        val asset = NativeTextAsset().apply {
            assetName = AdConstants.AssetType.ASSET_TITLE
            listener = object : NativeBaseAsset.Listener {
                override fun onAssetImpression(assetName: AdConstants.AssetType) { seen += assetName }
                override fun onClickThrough(onClickModel: NativeOnClickModel) {}
                override fun onDropped(dropReason: String) {}
                override fun onAssetLoaded(assetName: AdConstants.AssetType) {}
            }
        }
        // A NON_VIDEO tracker on the application context, started on the view and its title asset.
        NativeAdTracker(NativeAdTracker.AdType.NON_VIDEO).startTracking(activity.applicationContext, view, asset)
        runFor(500)
        assertEquals(listOf<AdConstants.AssetType>(), seen)

        (view.layoutParams as FrameLayout.LayoutParams).topMargin = 40
        view.requestLayout()
        // 50 ms is below the 100 ms minimum, so nothing is reported yet.
        runFor(50)
        assertEquals(listOf<AdConstants.AssetType>(), seen)
        runFor(200)
        // After 250 ms in all it is seen, and only once, though polling went on.
        assertEquals(listOf(AdConstants.AssetType.ASSET_TITLE), seen)
    }
}
