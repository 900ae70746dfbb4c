/*
 * Tests the rules beneath the ad jobs. It covers PosBidFlow's order, window and timeouts on
 * hand-driven bidders, and the fallback from failed passive bidders to a header-bidding ad. It
 * also covers the interstitial's refusal of out-of-order calls, banner refresh, where rewards come
 * from, the trackers and their macros, and the bid reply's validity rules. Except the PosBidFlow
 * and reply tests, each test loads ads through the public classes against a fresh StandInAdServer
 * with testnet. Some then read the tracker hits the server received.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.ads.INMOBI_AD
import ai.bellalin.ads.adUnit
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.loadInterstitial
import ai.bellalin.ads.recordBanner
import ai.bellalin.ads.recordInterstitial
import ai.bellalin.ads.showBanner
import ai.bellalin.ads.startServerWithTestnet
import ai.bellalin.idleUntil
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import ai.bellalin.sdk.adapters.BellalinBaseAdapterListener
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.inmobi.ads.InMobiBanner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.StandInAdServer
import java.time.Duration

/** The rules the ad jobs rest on: the auction, the state machine, refresh, rewards, trackers, the reply. */
@RunWith(RobolectricTestRunner::class)
class AuctionRulesTest {
    private lateinit var server: StandInAdServer
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        server = startServerWithTestnet()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * A bidder with no behaviour of its own: the PbItem load block in the PosBidFlow test sets its
     * state, and name only labels it in started and ended.
     */
    private class Bidder(val name: String) : BellalinBaseAdAdapter<BellalinBaseAdapterListener> {
        override var adapterListener: BellalinBaseAdapterListener? = null
        override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBaseAdapterListener) {}
    }

    @Test
    fun `PosBidFlow waits on every earlier bidder, loads a window at a time and fails a bidder past its timeout`() {
        // Per-adapter state shared with PosBidFlow, which writes a bidder's timeout error into it.
        val states = mutableMapOf<BellalinBaseAdAdapter<*>, InternalAdapterInfo>()
        // The test completes each bidder's deferred to decide when and how its load ends.
        val results = mutableMapOf<Bidder, CompletableDeferred<LoadState>>()
        val started = mutableListOf<String>()
        val ended = mutableListOf<String>()
        val config = AdapterAdConfiguration(activity, JSONObject(), null, 0, JSONObject(), "Testnet", null)
        // Builds one bidder per timeout and starts an auction over them with the given window,
        // then returns the bidders in order. Names restart at b0 on every call.
        fun auction(window: Int, vararg timeouts: Long): List<Bidder> {
            val bidders = timeouts.indices.map { Bidder("b$it") }
            val items = bidders.mapIndexed { i, bidder ->
                states[bidder] = InternalAdapterInfo()
                results[bidder] = CompletableDeferred()
                // As the managers' loadAdViaAdapter: LOADING with the start time, then the result.
                PosBidFlow.PbItem(config, bidder, timeouts[i], { _, b: Bidder ->
                    started += b.name
                    // networkLatency gets the start time here, and a bidder's timeout runs from
                    // that start.
                    states[b]!!.apply { adapterState = LoadState.LOADING; networkLatency = SystemClock.elapsedRealtime() }
                    states[b]!!.adapterState = results[b]!!.await()
                    true
                }, states)
            }
            // Runs on the main dispatcher, so the auction only moves while idleUntil or idleFor
            // runs the main looper.
            CoroutineScope(Dispatchers.Main).launch {
                // The end callback gets the item the auction ended on: the winner, or the last
                // bidder when all failed. It is recorded as name:state.
                PosBidFlow(ArrayList(items), window).startAuction { ended += it.adapter.name + ":" + states[it.adapter]!!.adapterState }
            }
            return bidders
        }

        // Four bidders with a window of two. b0 and b1 start at once, while b2 and b3 wait for a
        // free place.
        val (b0, b1) = auction(2, 5000, 5000, 5000, 5000)
        idleUntil { started.size == 2 }
        // b1 fills first, but b0 comes first: the auction waits, and b1's end lets b2 start.
        results[b1]!!.complete(LoadState.LOADED)
        idleUntil { started.size == 3 }
        assertTrue(ended.isEmpty())
        // With b0 failed, b1 is the earliest loaded bidder and wins, although b2 is still loading.
        results[b0]!!.complete(LoadState.FAILED)
        idleUntil { ended.isNotEmpty() }
        assertEquals(listOf("b1:LOADED"), ended)
        // The first window's two loads start in either order; b2 only after b1's end.
        assertEquals(setOf("b0", "b1"), started.take(2).toSet())
        assertEquals("b2", started[2])

        // The first bidder never answers and fails at its 100 ms timeout; all failed, the auction ends on the last.
        ended.clear()
        // c0 and c1 are named b0 and b1, which is why ended later reads b1:FAILED for c1.
        val (c0, c1) = auction(2, 100, 5000)
        results[c1]!!.complete(LoadState.FAILED)
        // c0's timer runs from its start, which may come after c1's.
        idleUntil { states[c1]!!.adapterState == LoadState.FAILED && states[c0]!!.adapterState == LoadState.LOADING }
        assertTrue(ended.isEmpty())
        // Advancing the main looper's clock by 100 ms fires c0's timeout. c1 has already failed,
        // so the auction ends with every bidder failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        idleUntil { ended.isNotEmpty() }
        assertEquals(listOf("b1:FAILED"), ended)
        assertEquals(BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut, states[c0]!!.errorCode)
    }

    @Test
    fun `when the passive bidders fail, the header-bidding ad is rendered by its network's adapter with its markup`() {
        // The Unity passive line item carries no lineItemMeta and fails. The auction then falls
        // back to INMOBI_AD, which InMobi's adapter renders from its creative's markup.
        server.putAdUnit("test-fallback", adUnit("banner", """{"networkId": "unity", "lineItemId": "li-unity"}""", INMOBI_AD))
        val banner = BellalinBanner(activity, "test-fallback")
        banner.setBannerSize(AdSize(320, 50))
        banner.setAdListener(recordBanner(events))
        banner.load()
        idleUntil { events.size >= 2 }
        assertEquals(listOf("loaded", "impression:li-inmobi"), events)
        assertTrue(banner.getChildAt(0) is InMobiBanner)
    }

    @Test
    fun `an interstitial refuses show before load, a second load and a second show, and loads again once dismissed`() {
        val ad = BellalinInterstitial(activity, "adUnit-interstitial")
        ad.setAdListener(recordInterstitial(events))
        // show before any load fails with InvalidLoadRequest, and the ad stays usable.
        ad.show()
        ad.load()
        // A second load while the first is under way brings no second answer: there is only one
        // loaded line.
        ad.load()
        idleUntil { "loaded" in events }
        ad.show()
        // A second show while the ad is displayed brings no second displayed line.
        ad.show()
        idleUntil { "dismissed" in events }
        assertEquals(listOf("failed:InvalidLoadRequest", "loaded", "displayed", "impression:li-unity-interstitial", "dismissed"), events)
        // A shown ad is spent: isAdReady stays false after dismissal until the ad loads again.
        assertFalse(ad.isAdReady())
        events.clear()
        ad.load()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun `a banner refreshes on its ad unit's interval and swaps in the new view`() {
        val banner = showBanner(activity, "adUnit-banner", events)
        val first = banner.getChildAt(0)
        // adUnit-banner refreshes every 30 s, on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { events.size >= 4 }
        assertEquals(listOf("loaded", "impression:li-unity-banner", "loaded", "impression:li-unity-banner"), events)
        assertEquals(2, server.bidRequests().size)
        // The refreshed view replaces the old one instead of sitting beside it.
        assertEquals(1, banner.childCount)
        assertNotSame(first, banner.getChildAt(0))
        banner.destroy()
    }

    /**
     * Shows a loaded interstitial until dismissal and returns its one rewards line, clearing
     * events for the next call. single throws if there is no rewards line or more than one.
     */
    private fun showRewarded(adUnitId: String): String {
        loadInterstitial(activity, adUnitId, events).show()
        idleUntil { "dismissed" in events }
        return events.single { it.startsWith("rewards:") }.also { events.clear() }
    }

    @Test
    fun `a rewarded ad unlocks the reply's rewards, else the adapter's`() {
        val admob = """{"networkId": "admob", "lineItemId": "li-admob", "lineItemMeta": {"AD_UNIT_ID": "u1"}}"""
        // The reply's rewards pass through as given, so the string 3 prints as coins=3.
        server.putAdUnit("test-rewarded", adUnit("interstitial", admob, extra = """"rewardedVideo": true, "rewards": {"coins": "3"},"""))
        assertEquals("rewards:{coins=3}", showRewarded("test-rewarded"))
        server.putAdUnit("test-rewarded", adUnit("interstitial", admob, extra = """"rewardedVideo": true,"""))
        // Without rewards in the reply, the Admob adapter's own rewards are passed on, printed as
        // {reward={1}}.
        assertEquals("rewards:{reward={1}}", showRewarded("test-rewarded"))
    }

    /**
     * Tracker hits whose path is /track/<event> followed by its query string.
     */
    private fun hits(event: String) = server.trackerHits().filter { it.startsWith("/track/$event?") }

    /**
     * Shows the ad only if the load succeeded with nothing else recorded, so the impression
     * trackers can fire. A failed load leaves its one failure line in events.
     */
    private fun load(adUnitId: String) {
        val ad = loadInterstitial(activity, adUnitId, events)
        if (events == listOf("loaded")) ad.show()
    }

    @Test
    fun `a passive winner fires the network and fill trackers, and the header-bidding ad's bid loss, macros replaced`() {
        // Unity, a passive bidder with its PLACEMENT_ID, wins against the InMobi header bid.
        server.putAdUnit("test-win", adUnit("interstitial",
            """{"networkId": "unity", "lineItemId": "li-unity", "lineItemMeta": {"PLACEMENT_ID": "p"}}""", INMOBI_AD))
        load("test-win")
        // Trackers arrive asynchronously after the show, so both the impression and the bid loss
        // are awaited.
        idleUntil { hits("impression").isNotEmpty() && hits("bidLoss").isNotEmpty() }
        for (event in listOf("networkLoad", "networkFill", "adFill", "impression")) assertTrue(event, "network=unity" in hits(event).single())
        // The loser's nl, al, ll, rl, dr and dd values are empty in the url rather than left as
        // macros.
        assertTrue(hits("bidLoss").single().contains("network=inmobi&nl=&al=&ll=&rl=&dr=&dd="))
        // The winner's impression carries numbers for al, ll and rl.
        assertTrue(hits("impression").single().contains(Regex("&al=\\d+&ll=\\d+&rl=\\d+&")))
        // No $ is left in any url, so every macro was replaced.
        assertFalse(server.trackerHits().any { '$' in it })
    }

    @Test
    fun `an auction timeout fails the load and fires the timed-out bidder's no fill, the bid loss and the no-fill url`() {
        // The testnet line item is the passive bidder that runs out the reply's 300 ms
        // auctionTimeout, with INMOBI_AD as the header bid.
        server.putAdUnit("test-timeout", adUnit("interstitial", """{"networkId": "testnet", "lineItemId": "li-testnet"}""", INMOBI_AD,
            extra = """"auctionTimeout": 300,"""))
        load("test-timeout")
        assertEquals(listOf("failed:AuctionTimeOut"), events)
        idleUntil { server.trackerHits().size >= 4 }
        // The timed-out bidder reports nl=0 with reason AuctionTimeOut and detail standin.
        assertTrue(hits("networkNoFill").single().contains("network=testnet&nl=0&al=&ll=&rl=&dr=AuctionTimeOut&dd=standin&"))
        assertTrue(hits("bidLoss").single().contains("network=inmobi&nl=&al=&ll=&rl=&dr=AuctionTimeOut&dd="))
        assertEquals("/track/noAdFill?adUnit=test-timeout&reason=AuctionTimeOut", hits("noAdFill").single())
    }

    @Test
    fun `when every passive bidder fails, the load fails with AuctionNoFill, firing the no-fill url, and a failed tracker is retried`() {
        // An empty lineItemMeta gives Unity, the only passive bidder, no placement, so its load
        // fails with InvalidAdapterConfig.
        server.putAdUnit("test-nofill", adUnit("interstitial", """{"networkId": "unity", "lineItemId": "li-unity", "lineItemMeta": {}}"""))
        // Exactly one tracker request, the next to arrive, is answered 500.
        server.failNext("/track", 1, 500)
        load("test-nofill")
        assertEquals(listOf("failed:AuctionNoFill"), events)
        idleUntil { hits("noAdFill").isNotEmpty() && hits("networkNoFill").isNotEmpty() }
        // Any one tracker request may be the one answered 500, and then it arrives twice.
        assertEquals("/track/noAdFill?adUnit=test-nofill&reason=AuctionNoFill", hits("noAdFill").first())
        assertTrue(hits("networkNoFill").first().contains("&dr=InvalidAdapterConfig&dd=Adapter+Configuration+is+not+valid"))
        // The first tracker request was answered 500: the retry queue sends it again.
        idleUntil { server.trackerHits().let { it.lastIndexOf(it[0]) > 0 } }
    }

    @Test
    fun `a bid reply is valid only with its required fields, a non-negative auction timeout and valid ads`() {
        // Five required fields, with auctionTimeout 0 at the lower edge that still counts as
        // valid.
        val reply = """{"requestId": "r", "refreshConfig": false, "noAdFillEventUrl": "u", "auctionTimeout": 0, "auctionTimeoutSource": "s"}"""
        // Adds one ad to the reply, parses it and asks isValid. The default ad is a passive one
        // that names only unity.
        fun valid(json: JSONObject, ad: String = """{"networkId": "unity"}""") =
            BellalinAdResponse.buildParser().fromJSON(json.put("ads", org.json.JSONArray().put(JSONObject(ad))), BellalinAdResponse::class.java)!!.isValid()
        assertTrue(valid(JSONObject(reply)))
        assertTrue(valid(JSONObject(reply), INMOBI_AD))
        // Removing any one of the five fields makes the reply invalid; the field name labels the
        // failing case.
        for (field in JSONObject(reply).keys()) assertFalse(field, valid(JSONObject(reply).apply { remove(field) }))
        assertFalse(valid(JSONObject(reply).put("auctionTimeout", -1)))
        // An s2s ad needs a creative with content and a markup type; any other ad a line item or network.
        assertFalse(valid(JSONObject(reply), """{"networkId": "inmobi", "s2s": true}"""))
        // Creative content without a markupType is still invalid.
        assertFalse(valid(JSONObject(reply), """{"networkId": "inmobi", "s2s": true, "creative": {"pubContent": "x"}}"""))
        // An empty networkId with no line item is invalid.
        assertFalse(valid(JSONObject(reply), """{"networkId": ""}"""))
    }
}
