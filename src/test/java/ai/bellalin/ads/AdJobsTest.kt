/*
 * Drives each public ad class through load, show and its callbacks against a StandInAdServer whose
 * mediation config includes the testnet network: banner, interstitial, rewarded interstitial,
 * native and splash. Each test gets a fresh server, SDK and activity in setUp. Callbacks are
 * recorded as short strings into events, and idleUntil waits for the wanted lines before the exact
 * sequence is asserted. Ad units are either ones the server already serves, such as adUnit-banner,
 * or added per test with putAdUnit and adUnit. Ads that nothing else holds are kept in kept, so
 * their listeners stay reachable until the test ends.
 */
package ai.bellalin.ads

import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.ads.exceptions.InValidAdUnitIdException
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.ads.listeners.BellalinNativeAdLoadListener
import ai.bellalin.ads.listeners.BellalinSplashAdListener
import ai.bellalin.forgetSdk
import ai.bellalin.idleUntil
import ai.bellalin.initializeSdk
import android.app.Activity
import android.content.res.XmlResourceParser
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.inmobi.ads.InMobiBanner
import com.unity3d.services.banners.BannerView
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.xmlpull.v1.XmlPullParser
import standin.server.StandInAdServer

/** Each ad format's job through the public classes, against the stand-in server and networks. */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * Replaced in every setUp by startServerWithTestnet, which also initialises the SDK against
     * it, and stopped in tearDown.
     */
    private lateinit var server: StandInAdServer
    private lateinit var activity: Activity
    /**
     * Callback lines in arrival order, shared by the helpers that take no list of their own. JUnit
     * makes a new test object for each test, so the list always starts empty.
     */
    private val events = mutableListOf<String>()

    /** The SDK reaches an ad's listener through a weak reference to the ad, so the test keeps each ad. */
    private val kept = mutableListOf<Any>()

    @Before
    fun setUp() {
        server = startServerWithTestnet()
        // setup() takes the activity through create, start and resume, so views added to its
        // content view are attached to its window.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The next test starts a new server, so ad units put on this one do not carry over.
        server.stop()
    }

    /**
     * The attributes that the layout inflater hands the n-th banner of this layout: banners.axml is
     * its binary form, made by aapt (res/xml/banners.xml of an aapt package run).
     *
     *     <banners xmlns:app="http://schemas.android.com/apk/lib/ai.bellalin.ads">
     *         <ai.bellalin.ads.BellalinBanner app:adUnitId="adUnit-adUnit-banner-hb"/>
     *         <ai.bellalin.ads.BellalinBanner/>
     *         <ai.bellalin.ads.BellalinBanner app:adUnitId="banner-1"/>
     *         <ai.bellalin.ads.BellalinBanner app:adUnitId="adUnit"/>
     *     </banners>
     */
    private fun xmlBanner(index: Int): AttributeSet {
        // banners.axml is read from beside this class. XmlBlock is a hidden framework class, so it
        // is built by reflection from the raw bytes.
        val bytes = javaClass.getResourceAsStream("banners.axml")!!.readBytes()
        val block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"), ClassParameter.from(ByteArray::class.java, bytes))
        // The XmlResourceParser is also an AttributeSet. Once it stands on a start tag, it yields
        // that tag's attributes, which is what the BellalinBanner constructor reads.
        val parser = ReflectionHelpers.callInstanceMethod<XmlResourceParser>(block, "newParser")
        // Counts the Banner start tags passed so far. It starts at -1, so the first one makes it
        // 0.
        var banner = -1
        // Because of the short-circuit &&, the increment runs only on tags whose name ends with
        // Banner, and the loop stops on the index-th one. For example, index 2 stops on the third
        // banner, whose adUnitId is banner-1. The enclosing banners tag never counts, since its
        // name does not end with Banner.
        while (!(parser.next() == XmlPullParser.START_TAG && parser.name.endsWith("Banner") && ++banner == index)) continue
        return parser
    }

    @Test
    fun `a banner from code or XML shows the auction winner's view and reports its impression and click`() {
        // Unity, first of the unit's passive bidders; Bellalin counts its impression as the view is added.
        val banner = showBanner(activity, "adUnit-banner", events)
        assertEquals(listOf("loaded", "impression:li-unity-banner"), events)
        assertTrue(banner.getChildAt(0) is BannerView)
        // The click is reported asynchronously, hence the wait for a third line instead of an
        // immediate check.
        banner.getChildAt(0).performClick()
        idleUntil { events.size >= 3 }
        assertEquals("clicked", events[2])
        banner.destroy()

        // From XML the ad unit id is what follows "adUnit-": InMobi's header bid renders its markup.
        val xmlEvents = mutableListOf<String>()
        // The attribute is adUnit-adUnit-banner-hb. Dropping the leading adUnit- leaves
        // adUnit-banner-hb, the ad unit whose winner is InMobi's header bid.
        val xmlBanner = BellalinBanner(activity, xmlBanner(0))
        assertEquals("adUnit-banner-hb", xmlBanner.adUnitId)
        // Size and listener are set before load, because a banner loaded without a size fails with
        // InvalidAdSize, as the failure test shows.
        xmlBanner.setBannerSize(AdSize(320, 50))
        xmlBanner.setAdListener(recordBanner(xmlEvents))
        xmlBanner.load()
        // This banner is never added to the activity's view, yet both loaded and the impression
        // arrive.
        idleUntil { xmlEvents.size >= 2 }
        assertEquals(listOf("loaded", "impression:li-inmobi-banner"), xmlEvents)
        assertTrue(xmlBanner.getChildAt(0) is InMobiBanner)

        // AppLovin's view reports its impression once it is on screen.
        server.putAdUnit("test-applovin", adUnit("banner", """{"networkId": "applovin", "lineItemId": "li-applovin-banner", "lineItemMeta": {"ZONE_ID": "z"}}"""))
        val applovinEvents = mutableListOf<String>()
        // Not added to kept, because showBanner puts the banner in the content view, which holds
        // it.
        showBanner(activity, "test-applovin", applovinEvents)
        assertEquals(listOf("loaded", "impression:li-applovin-banner"), applovinEvents)
    }

    @Test
    fun `a banner attached with wrap-content takes its ad size from layout params given later`() {
        val banner = BellalinBanner(activity, "adUnit-banner")
        // LayoutParams(-2, -2) is wrap-content both ways, from which no ad size can be taken.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner, FrameLayout.LayoutParams(-2, -2))
        val density = activity.resources.displayMetrics.density
        // Exact pixel sizes that convert back to dp. At density 2, for example, 640x100 pixels
        // give AdSize(320, 50).
        banner.layoutParams = FrameLayout.LayoutParams((320 * density).roundToInt(), (50 * density).roundToInt())
        idleUntil { banner.getAdSize().width > 0 }
        assertEquals(AdSize(320, 50), banner.getAdSize())
    }

    @Test
    fun `an interstitial loads, shows and is dismissed`() {
        // loadInterstitial returns at the first callback, which for this ad unit is loaded, so
        // isAdReady holds.
        val ad = loadInterstitial(activity, "adUnit-interstitial", events)
        assertTrue(ad.isAdReady())
        ad.show()
        // show returns at once. Displayed, impression and dismissed follow while the looper runs,
        // with dismissed last.
        idleUntil { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression:li-unity-interstitial", "dismissed"), events)
    }

    @Test
    fun `a rewarded reply makes the interstitial rewarded, unlocking the reply's rewards`() {
        // The rewards line comes after the impression and before dismissed. The recorder prints
        // the reply's rewards with Map's toString, as {coins=10}.
        loadInterstitial(activity, "adUnit-rewarded", events).show()
        idleUntil { "dismissed" in events }
        assertEquals(listOf("loaded", "displayed", "impression:li-vungle-rewarded", "rewards:{coins=10}", "dismissed"), events)
    }

    /**
     * Loads a native ad of the ad unit and returns it, waiting for either callback. A failure is
     * written into the shared events as failed:<reason>, and the final !! then throws, which ends
     * the test.
     */
    private fun loadNative(adUnitId: String): NativeAd {
        var loaded: NativeAd? = null
        // Kept, because the SDK reaches the load listener through a weak reference to the ad.
        val native = BellalinNative(activity, adUnitId).also { kept += it }
        native.setAdListener(object : BellalinNativeAdLoadListener() {
            override fun onAdLoadSucceeded(ad: NativeAd) { loaded = ad }
            override fun onAdLoadFailed(status: BellalinAdRequestStatus) { events += "failed:" + status.javaClass.simpleName }
        })
        native.load()
        idleUntil { loaded != null || events.isNotEmpty() }
        return loaded!!
    }

    @Test
    fun `a native ad loads and its container has the winning adapter render it and report its events`() {
        // One container takes two ads in turn. Its listener is set once and reports the events of
        // the ad it renders.
        val container = BellalinNativeAdContainer(activity)
        container.setNativeAdListener(object : BellalinNativeAdListener() {
            override fun onAdImpression(data: BellalinAdData?) { events += "impression:" + data?.lineItemId }
            override fun onAdClicked(params: HashMap<String, Any>) { events += "clicked" }
            override fun onVideoStarted() { events += "videoStarted" }
            override fun onVideoCompleted() { events += "videoCompleted" }
        })
        val admob = loadNative("adUnit-native")
        // bellalinAdData carries the winning line item, so the Admob line item won adUnit-native's
        // auction.
        assertEquals("li-admob-native", admob.bellalinAdData?.lineItemId)
        container.setNativeAd(admob)

        // No stand-in network renders a native ad (Admob's render is empty): the test network's does.
        server.putAdUnit("test-native", adUnit("native", """{"networkId": "testnet", "lineItemId": "li-testnet-native"}"""))
        // Nothing idles between this call and the assertion, so the testnet render reports all
        // four events before setNativeAd returns.
        container.setNativeAd(loadNative("test-native"))
        assertEquals(listOf("impression:li-testnet-native", "clicked", "videoStarted", "videoCompleted"), events)

        // Destroyed while its request is still in flight, it reports nothing.
        events.clear()
        // Holding the next bid reply for 300 ms keeps the request in flight when destroy runs
        // right after load.
        server.delayNext("/bid", 300)
        BellalinNative(activity, "adUnit-native").apply {
            setAdListener(object : BellalinNativeAdLoadListener() {
                override fun onAdLoadSucceeded(ad: NativeAd) { events += "loaded" }
                override fun onAdLoadFailed(status: BellalinAdRequestStatus) { events += "failed" }
            })
            load()
            destroy()
        }
        // Waits 1.5 s of wall-clock time, well past the 300 ms hold, so any reply would have been
        // reported by then. The empty list shows none was.
        val later = System.currentTimeMillis() + 1500
        idleUntil { System.currentTimeMillis() > later }
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun `a splash loads through InMobi and hands out its ad view, which reports impression and click on screen`() {
        // AdSize(320, 480) is in dp; the ad view's pixel width is later derived from it.
        val splash = BellalinSplash(activity, "adUnit-splash", AdSize(320, 480))
        splash.setAdListener(object : BellalinSplashAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinSplash) { events += "loaded" }
            override fun onAdLoadFailed(ad: BellalinSplash, status: BellalinAdRequestStatus) { events += "failed:" + status.javaClass.simpleName }
            override fun onAdImpression(ad: BellalinSplash, bellalinAdData: BellalinAdData?) { events += "impression:" + bellalinAdData?.lineItemId }
            override fun onAdClicked(ad: BellalinSplash, params: HashMap<String, Any>) { events += "clicked" }
        })
        val viewConfig = BellalinNativeAdViewConfiguration.Builder().build()
        // Before load there is no ad, so getAdView gives null rather than an empty view.
        assertNull(splash.getAdView(viewConfig))
        splash.load()
        idleUntil { events.isNotEmpty() }
        val view = splash.getAdView(viewConfig)!!
        // No width set: the view is as wide as the splash's size, in pixels.
        assertEquals((320 * activity.resources.displayMetrics.density).roundToInt(), view.layoutParams.width)
        // Adding the view to the content view puts it on screen, which brings the impression; the
        // click then follows.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        view.performClick()
        idleUntil { events.size >= 3 }
        assertEquals(listOf("loaded", "impression:li-inmobi-splash", "clicked"), events)
    }

    @Test
    fun `the public classes refuse to be made before initialisation, and an XML banner without an adUnit- id`() {
        // Drops the SDK's state, so every maker below meets an uninitialised SDK.
        forgetSdk()
        // The XML banner here has a valid id, so its exception can only come from the missing
        // initialisation.
        val makers = listOf(
            { BellalinBanner(activity, "adUnit-banner") }, { BellalinBanner(activity, xmlBanner(0)) },
            { BellalinInterstitial(activity, "adUnit-interstitial") }, { BellalinNative(activity, "adUnit-native") },
            { BellalinNativeAdContainer(activity) }, { BellalinSplash(activity, "adUnit-splash", AdSize(320, 480)) },
        )
        makers.forEach { assertThrows(SdkNotInitializedException::class.java) { it() } }
        // Initialises again on the same server, which already has testnet, so the rest of the test
        // and tearDown see a working SDK.
        assertTrue(initializeSdk(server).isSuccess)
        // Without the attribute, or with a value not in the adUnit-<id> form.
        for (index in 1..3) assertThrows(InValidAdUnitIdException::class.java) { BellalinBanner(activity, xmlBanner(index)) }
    }

    /**
     * Runs one load that is expected to fail into a fresh list and keeps the ad the block returns.
     * It returns the one line recorded, such as failed:NoFill; single() throws if the wait ends
     * with more than one line.
     */
    private fun failure(load: (MutableList<String>) -> Any): String {
        val failed = mutableListOf<String>()
        kept += load(failed)
        idleUntil { failed.isNotEmpty() }
        return failed.single()
    }

    /**
     * apply returns the ad itself, so failure keeps the interstitial that was loaded.
     */
    private fun interstitialFailure(adUnitId: String) = failure { BellalinInterstitial(activity, adUnitId).apply { setAdListener(recordInterstitial(it)); load() } }

    @Test
    fun `a failed load reaches onAdLoadFailed with its reason`() {
        // No setBannerSize before load, so the banner fails with InvalidAdSize.
        assertEquals("failed:InvalidAdSize", failure { BellalinBanner(activity, "adUnit-banner").apply { setAdListener(recordBanner(it)); load() } })
        // The stand-in answers 204 for an ad unit it does not know.
        assertEquals("failed:NoFill", interstitialFailure("adUnit-unknown"))
        // A negative auctionTimeout makes the bid reply invalid, as AuctionRulesTest's reply rules
        // show, and the load reports that as InternalError.
        server.putAdUnit("test-invalid", adUnit("interstitial", """{"networkId": "unity", "lineItemId": "li"}""", extra = """"auctionTimeout": -1,"""))
        assertEquals("failed:InternalError", interstitialFailure("test-invalid"))

        // The stand-in holds the bid reply well past the fetch timeout.
        server.changeConfig("primeAds") { put("fetchTimeout", 100) }
        assertTrue(reinitializeSdk(server))
        // 1500 ms is far beyond the 100 ms fetch timeout.
        server.delayNext("/bid", 1500)
        assertEquals("failed:FetchTimeout", interstitialFailure("adUnit-interstitial"))
    }
}
