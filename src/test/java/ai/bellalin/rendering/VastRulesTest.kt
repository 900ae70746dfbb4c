/*
 * Tests VastProcessor's reading of VAST XML, its following of wrappers and its choice of media
 * file, plus CompanionAdSelector's choice of companion. The class's server config lets only one
 * wrapper be followed (maxWrapperLimit 1). process() starts processVast and waits on the main
 * looper until the listener reports, returning the response or the error string. Documents come
 * either from classpath resource files with ${SERVER} replaced by the server's URL, or are built
 * here by inline().
 */
package ai.bellalin.rendering

import ai.bellalin.ClassServer
import ai.bellalin.core.AppContextHolder
import ai.bellalin.idleUntil
import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * VastProcessor -> VastParser on the stand-in's VAST documents and on small ones written here,
 * media file and companion selection.
 */
@RunWith(RobolectricTestRunner::class)
class VastRulesTest {

    companion object {
        // One wrapper may be followed.
        private val standIn = ClassServer {
            // maxWrapperLimit 1 is what makes the ad's two-wrapper chain fail in the wrapper test.
            replaceConfig("rendering", JSONObject("""{"mraid": {"url": "${'$'}{SERVER}/mraid.js"}, "vast": {"maxWrapperLimit": 1},
                "impressionViewability": {"base": {}}, "adViewability": {"base": {}}, "videoViewability": {"base": {}},
                "companion": {}, "cache": {}, "fraudDetection": {}}"""))
        }
        private val server get() = standIn.get()

        @AfterClass
        @JvmStatic
        fun stopServer() = standIn.stop()
    }

    @Before
    fun setUp() {
        // Starts the server, or reuses it, before any test reads its URL.
        standIn.get()
    }

    /** A stand-in file, its URLs pointing at the stand-in as when it serves it. */
    private fun standIn(name: String) = javaClass.classLoader!!.getResource("standin/$name")!!.readText()
        .replace("\${SERVER}", server.url())

    /** What VastProcessor reports for the document: the response, or the error. */
    private fun process(vast: String): Pair<VastResponse?, String?> {
        // Stays null until onVastResult runs, which is the condition idleUntil waits for.
        var result: Pair<VastResponse?, String?>? = null
        VastProcessor().processVast(vast, object : VastProcessorListener {
            override fun onVastResult(success: Boolean, vastResponse: VastResponse?, vastError: String?) {
                result = Pair(vastResponse, vastError)
            }
        })
        idleUntil { result != null }
        return result!!
    }

    /**
     * A minimal VAST 3.0 InLine ad with a 3-second Linear creative and only the given MediaFiles.
     */
    private fun inline(mediaFiles: String) = """<VAST version="3.0"><Ad id="a"><InLine><Creatives><Creative><Linear>
        <Duration>00:00:03</Duration><MediaFiles>$mediaFiles</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""

    @Test
    fun `a good document is read, one without media files or not well-formed fails with its VAST error`() {
        val vast = standIn("media/native-vast.xml")
        val response = process(vast).first!!
        assertEquals(server.url() + "/media/native-video.mp4", response.getMediaUrl())
        assertEquals(3400L, response.getDuration())
        assertEquals(server.url() + "/landing/video", response.clickThroughUrl)
        assertEquals(
            listOf("error", "Impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "pause", "resume", "mute", "unmute", "click", "companionClick"),
            response.trackers.map { it.eventType })
        assertEquals(1000L, response.getTrackingEvent()!!.durationMillis)
        val companion = response.companionAds.single()
        assertEquals(listOf(300, 250), listOf(companion.width, companion.height))
        assertEquals(server.url() + "/media/native-companion.png", companion.resourcesOfType(1).single().url)
        assertEquals(server.url() + "/landing/companion", companion.clickThroughUrl)
        assertEquals(server.url() + "/track/vast/companionView", companion.trackersOf("creativeView").single().url)

        // DOT_MATCHES_ALL lets the pattern span the lines between the tags, so the whole
        // MediaFiles element is removed.
        val noMedia = vast.replace(Regex("<MediaFiles>.*</MediaFiles>", RegexOption.DOT_MATCHES_ALL), "")
        // A document without media files fails with "401-" and the LINEAR_MEDIA_FILE_NOT_FOUND
        // description, and it gives no response.
        assertEquals(Pair(null, "401-" + ErrorCode.LINEAR_MEDIA_FILE_NOT_FOUND.description), process(noMedia))
        // A mismatched closing tag and an HTML page both fail as a schema error, "101-".
        for (broken in listOf(vast.replace("</Linear>", "</Creative>"), "<html><body/></html>")) {
            assertEquals(Pair(null, "101-" + ErrorCode.SCHEMA_VALIDATION_ERROR.description), process(broken))
        }
    }

    @Test
    fun `a wrapper is followed to its ad, keeping its own trackers, up to maxWrapperLimit`() {
        val response = process(standIn("media/native-wrapper.xml")).first!!
        assertEquals(server.url() + "/media/native-video.mp4", response.getMediaUrl())
        // Both the wrapper's and the inline ad's Impression trackers are kept, in that order.
        assertEquals(
            listOf("wrapper", "inline"),
            response.trackers.filter { it.eventType == "Impression" }.map { it.url!!.substringAfter("from=") })
        // The served ad's wrapper names that wrapper: two of them, one more than allowed
        val adWrapper = JSONObject(standIn("native-bellalin.json")).getJSONObject("media").getJSONObject("content").getString("vastXml")
        // Following the second wrapper would exceed the limit, so no media file is reached, and
        // the failure reports the missing media file.
        assertEquals(Pair(null, "401-" + ErrorCode.LINEAR_MEDIA_FILE_NOT_FOUND.description), process(adWrapper))
    }

    @Test
    fun `the media file is one of an allowed type, the nearest to the screen's width, wider only on Wi-Fi`() {
        // The context the SDK was initialised with
        val context = AppContextHolder.getContext()!!
        // Widths below are relative to this one, so the choice holds at any screen width.
        val screen = context.resources.displayMetrics.widthPixels
        // The webm file is the closest to the screen, 40 wider, so choosing among mp4 files alone
        // shows the type filter at work.
        val files = listOf("video/webm" to screen + 40, "video/mp4" to screen - 160, "video/mp4" to screen - 80,
            "video/mp4" to screen + 80, "video/mp4" to screen + 400)
        val vast = inline(files.joinToString("") { (type, width) ->
            """<MediaFile delivery="progressive" type="$type" width="$width" bitrate="500">http://media.example/$width</MediaFile>"""
        })
        // Granted at install on a device, not by Robolectric
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Off Wi-Fi, the closest mp4 no wider than the screen, 80 narrower, wins; on Wi-Fi, the
        // one 80 wider wins over it at the same distance.
        for ((wifi, width) in listOf(false to screen - 80, true to screen + 80)) {
            // The last argument sets whether the Wi-Fi network counts as connected.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi))
            val response = process(vast).first!!
            // Only the four mp4 files are kept.
            assertEquals(4, response.mediaFiles.size)
            assertEquals("http://media.example/$width", response.getMediaUrl())
        }
    }

    @Test
    fun `the companion filling most of the slot is chosen, never one too small in either dimension or area`() {
        val vast = VastResponse()
        // Each call clears the response's companions, adds the given sizes in order and picks one
        // for a 320 x 180 slot.
        fun choose(vararg sizes: Pair<Int, Int>): CompanionAd? {
            vast.companionAds.clear()
            sizes.forEach { vast.addCompanionAd(CompanionAd(it.first, it.second)) }
            return CompanionAdSelector.selectCompanion(320.0, 180.0, vast)
        }
        // In a 320 x 180 slot: 640 x 360 fills it, 300 x 250 scales to 216 x 180
        choose(300 to 250, 640 to 360).let { assertSame(vast.companionAds[1], it) }
        // On its own, 300 x 250 is acceptable.
        choose(300 to 250).let { assertSame(vast.companionAds[0], it) }
        // 60 x 30 would be scaled up more than three times, to 320 x 160; 90 x 180 fills 28% of the slot
        assertNull(choose(60 to 30, 90 to 180))
        // With no companions, the result is null.
        assertNull(choose())
    }
}
