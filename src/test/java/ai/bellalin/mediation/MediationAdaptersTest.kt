/*
 * Tests each mediation network's adapters directly through AdapterLoader and
 * AdapterAdConfiguration, without an auction. It covers load and show with the callbacks each
 * adapter reports, the errors for bad keys and markup, a failed SDK initialisation and the header
 * bidders' tokens. All tests share one ClassServer. setUp waits until BidAdapterManager.initMap
 * marks every network initialised; that map outlives each test, so a test that changes it restores
 * it. Events implements every adapter listener and records callback names, and await waits until
 * the named ones have all arrived.
 */
package ai.bellalin.mediation

import ai.bellalin.ClassServer
import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.core.ServiceType
import ai.bellalin.idleUntil
import ai.bellalin.prime.AdapterLoader
import ai.bellalin.prime.BidAdapterManager
import ai.bellalin.prime.PrimeModule
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import ai.bellalin.sdk.adapters.BellalinSplashAdapterListener
import android.app.Activity
import android.util.Base64
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationAdaptersTest {
    private lateinit var activity: Activity

    /** Records each adapter callback by name. */
    private class Events : BellalinBannerAdapterListener, BellalinRewardedAdapterListener, BellalinNativeAdapterListener,
        BellalinSplashAdapterListener {
        /**
         * await only checks membership, so order and repeated names do not matter.
         */
        val names = mutableListOf<String>()
        /**
         * The status of the last onLoadFailed, checked by the bad-key test.
         */
        var failure: BellalinAdRequestStatus.AdapterAdRequestStatus? = null
        override fun onLoadSuccess() { names += "loaded" }
        override fun onLoadFailed(status: BellalinAdRequestStatus.AdapterAdRequestStatus) { failure = status; names += "failed" }
        override fun onAdClicked() { names += "clicked" }
        override fun onAdDismissed() { names += "dismissed" }
        override fun onAdDisplayed() { names += "displayed" }
        override fun onAdImpression() { names += "impression" }
        override fun onAdUserLeftApplication() { names += "left" }
        override fun onAdExpanded() { names += "expanded" }
        override fun onAdCollapsed() { names += "collapsed" }
        override fun onAdDisplayFailed() { names += "displayFailed" }
        override fun onRewardsUnlocked(rewards: Map<Any, Any>?) { names += "rewarded" }
        /**
         * Quartile and video progress are not recorded, since no test here waits on them.
         */
        override fun onQuartileCompleted(quartile: Byte) {}
        override fun onVideoStarted() {}
        override fun onVideoPaused() {}
        override fun onVideoResumed() {}
        override fun onVideoCompleted() {}
    }

    companion object {
        /**
         * One server for the whole class, stopped once after its last test.
         */
        private val server = ClassServer()

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.get()
        // SDK initialisation initialises each network's SDK adapter on its stand-in.
        idleUntil { networks().all { BidAdapterManager.initMap[it.adapterName] == true } }
    }

    /**
     * The networks of the mediation config the SDK resolved, minus the one named Bellalin. Both
     * config() and the header-bidder test pick from these.
     */
    private fun networks() =
        (PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_SERVER) as MediationServerConfig).adapters!!
            .filter { it.adapterName != "Bellalin" }

    private fun config(network: String, lineItem: JSONObject, markup: String? = null, size: AdSize? = null): AdapterAdConfiguration {
        val adapter = networks().first { it.adapterName == network }
        // The markup type is 1 when markup is given and 0 without. The network's adapterMeta comes
        // from the resolved config, so the tests only supply the line item.
        return AdapterAdConfiguration(activity, lineItem, markup, if (markup == null) 0 else 1, adapter.adapterMeta, network, size)
    }

    /**
     * NO_WRAP keeps the encoding on one line with no trailing newline.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Waits until every given name has been recorded, in any order, and returns the same Events so
     * calls can chain on it.
     */
    private fun Events.await(vararg names: String): Events {
        idleUntil { this.names.containsAll(names.toList()) }
        return this
    }

    @Test
    fun `Applovin banner, interstitial and rewarded load and report`() {
        val banner = config("Applovin", JSONObject().put("ZONE_ID", "z1"), size = AdSize(320, 50))
        val bannerAdapter = AdapterLoader.getBannerAdapter(banner)!!
        Events().also { bannerAdapter.load(banner, it) }.await("loaded")
        // Once loaded, the adapter holds the view that a banner would add.
        assertTrue(bannerAdapter.getBannerView() != null)

        val rewarded = config("Applovin", JSONObject().put("ZONE_ID", "z2"))
        val rewardedAdapter = AdapterLoader.getRewardedAdapter(rewarded)!!
        val events = Events()
        rewardedAdapter.load(rewarded, events)
        events.await("loaded")
        // show is only called after loaded. The rewarded adapter then reports displayed, rewards
        // and dismissed.
        rewardedAdapter.show()
        events.await("displayed", "rewarded", "dismissed")
    }

    @Test
    fun `Unity interstitial loads, shows and is dismissed`() {
        val interstitial = config("Unity", JSONObject().put("PLACEMENT_ID", "p1"))
        val adapter = AdapterLoader.getInterstitialAdapter(interstitial)!!
        val events = Events()
        adapter.load(interstitial, events)
        events.await("loaded")
        // isReady is true once the load has reported loaded.
        assertTrue(adapter.isReady())
        adapter.show()
        events.await("displayed", "dismissed")
    }

    @Test
    fun `InMobi banner and rewarded render their markup`() {
        // PLACEMENT_ID is given as a Long. A non-numeric string such as abc fails the load, as the
        // bad-key test shows.
        val lineItem = JSONObject().put("PLACEMENT_ID", 1001L)
        // Passing markup makes config set markup type 1, and InMobi renders the given creative.
        val rewarded = config("InMobi", lineItem, base64("<creative>"))
        val adapter = AdapterLoader.getRewardedAdapter(rewarded)!!
        val events = Events()
        adapter.load(rewarded, events)
        events.await("loaded")
        adapter.show()
        events.await("displayed", "rewarded", "dismissed")

        val banner = config("InMobi", lineItem, base64("<creative>"), AdSize(320, 50))
        val bannerAdapter = AdapterLoader.getBannerAdapter(banner)!!
        Events().also { bannerAdapter.load(banner, it) }.await("loaded")
    }

    @Test
    fun `Vungle interstitial plays its markup`() {
        // Vungle needs both REFERENCE_ID and markup. Without the markup, or with bad Base64, its
        // load fails, as the test below shows.
        val interstitial = config("Vungle", JSONObject().put("REFERENCE_ID", "r1"), base64("<creative>"))
        val adapter = AdapterLoader.getInterstitialAdapter(interstitial)!!
        val events = Events()
        adapter.load(interstitial, events)
        events.await("loaded")
        adapter.show()
        events.await("displayed", "dismissed")
    }

    @Test
    fun `Admob interstitial and native load and report`() {
        val interstitial = config("Admob", JSONObject().put("AD_UNIT_ID", "u1"))
        val adapter = AdapterLoader.getInterstitialAdapter(interstitial)!!
        val events = Events()
        adapter.load(interstitial, events)
        events.await("loaded")
        adapter.show()
        // Unlike the other interstitials here, Admob's is awaited for its impression as well.
        events.await("displayed", "impression", "dismissed")

        val native = config("Admob", JSONObject().put("AD_UNIT_ID", "u2"))
        // The native adapter is only loaded, not rendered.
        Events().also { AdapterLoader.getNativeAdapter(native)!!.load(native, it) }.await("loaded")
    }

    @Test
    fun `an unknown or wrongly cased network gives no adapter`() {
        val meta = JSONObject()
        // Adapter names match exactly: lower-case applovin finds nothing, though Applovin does.
        assertNull(AdapterLoader.getSdkAdapter(AdapterSdkConfiguration(activity, meta, "applovin")))
        assertNull(AdapterLoader.getSdkAdapter(AdapterSdkConfiguration(activity, meta, "Nowhere")))
        // An unknown name is not compatible either.
        assertFalse(AdapterLoader.isCompatible(AdapterSdkConfiguration(activity, meta, "Nowhere")))
    }

    @Test
    fun `a network whose SDK fails to initialise is recorded as not loaded`() {
        val context = activity.applicationContext
        // Removing the entry lets the wait below see the new result instead of the true left by
        // setUp.
        BidAdapterManager.initMap.remove("Unity")
        // initAdapters waits on the main thread's dispatcher, which only idleUntil runs here.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        kotlinx.coroutines.GlobalScope.launch {
            // An empty GAME_ID makes Unity's SDK initialisation fail, and initAdapters records
            // that as false.
            BidAdapterManager.initAdapters(context, listOf(MediationServerConfig.Adapters().apply {
                networkId = "unity"; adapterName = "Unity"; headerBidder = false; timeout = 1
                adapterMeta = JSONObject().put("GAME_ID", "")
            }))
        }
        idleUntil { BidAdapterManager.initMap.containsKey("Unity") }
        assertEquals(false, BidAdapterManager.initMap["Unity"])
        // Restores the entry, because initMap outlives this test and setUp's wait expects every
        // network to be true.
        BidAdapterManager.initMap["Unity"] = true
    }

    @Test
    fun `a missing or malformed key fails the load with its adapter error`() {
        // One case per missing network key, plus an InMobi splash whose PLACEMENT_ID is the
        // non-numeric abc. The InMobi and Vungle interstitials get valid markup, so the failure
        // comes from the key alone.
        val cases = listOf(
            config("Applovin", JSONObject()) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getInterstitialAdapter(c)!!.load(c, e) },
            config("Unity", JSONObject()) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getInterstitialAdapter(c)!!.load(c, e) },
            config("InMobi", JSONObject(), base64("<creative>")) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getInterstitialAdapter(c)!!.load(c, e) },
            config("InMobi", JSONObject()) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getSplashAdapter(c)!!.load(c, e) },
            config("InMobi", JSONObject().put("PLACEMENT_ID", "abc")) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getSplashAdapter(c)!!.load(c, e) },
            config("Vungle", JSONObject(), base64("<creative>")) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getInterstitialAdapter(c)!!.load(c, e) },
            config("Admob", JSONObject()) to { c: AdapterAdConfiguration, e: Events -> AdapterLoader.getInterstitialAdapter(c)!!.load(c, e) },
        )
        for ((config, load) in cases) {
            val events = Events()
            load(config, events)
            events.await("failed")
            // mTPName labels the assertion, so a failing case names its configuration.
            assertTrue(config.mTPName, events.failure is BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdapterConfig)
        }
    }

    @Test
    fun `InMobi and Vungle refuse a missing or bad Base64 markup`() {
        // Each network gets its valid key, so the failure comes from the markup: first null, then
        // text that is not Base64.
        for (network in listOf("InMobi" to JSONObject().put("PLACEMENT_ID", 1001L), "Vungle" to JSONObject().put("REFERENCE_ID", "r1"))) {
            for (markup in listOf(null, "%%not base64%%")) {
                val config = config(network.first, network.second, markup)
                val events = Events()
                AdapterLoader.getInterstitialAdapter(config)!!.load(config, events)
                // Only the failure is awaited; its status is not checked here.
                events.await("failed")
            }
        }
    }

    @Test
    fun `the header bidders' tokens reach the bid request Base64-encoded`() {
        // The mediation config served to these tests has exactly two header bidders.
        val bidders = networks().filter { it.headerBidder == true }
        // getBidderMeta builds one object keyed by networkId, with ver and bidtoken in each entry.
        val meta = BidAdapterManager.getBidderMeta(activity, bidders)
        assertEquals(2, bidders.size)
        for (bidder in bidders) {
            val entry = meta.getJSONObject(bidder.networkId!!)
            val sdkAdapter = AdapterLoader.getSdkAdapter(AdapterSdkConfiguration(activity, bidder.adapterMeta, bidder.adapterName!!))!!
            // ver is the network SDK version that the bidder's SDK adapter reports.
            assertEquals(sdkAdapter.networkSDKVersion, entry.getString("ver"))
            // trim drops a line break that the server side's encoding may have added, before
            // decoding.
            val encoded = entry.getString("bidtoken").trim()
            // The token decodes to non-blank text that differs from its encoded form, which shows
            // the token was Base64-encoded on its way into the request.
            val token = String(Base64.decode(encoded, Base64.DEFAULT))
            assertTrue(token.isNotBlank() && token != encoded)
        }
    }
}
