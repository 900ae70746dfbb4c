/*
 * Shared helpers for the ad tests. Listeners record each callback as a short line, and loaders
 * wait with idleUntil for the first answers. Setup starts a StandInAdServer with the testnet
 * network and initialises the SDK against it. Config changes go through changeConfig and only
 * count at the next initialisation. That is why startServerWithTestnet adds testnet before
 * initialising, and why reinitializeSdk exists.
 */
package ai.bellalin.ads

import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.core.ServiceType
import ai.bellalin.forgetSdk
import ai.bellalin.idleUntil
import ai.bellalin.initializeSdk
import ai.bellalin.prime.PrimeModule
import android.app.Activity
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertTrue
import standin.server.StandInAdServer

/** Records each callback as a short line, e.g. "failed:NoFill" or "impression:li-unity-banner". */
fun recordInterstitial(events: MutableList<String>) = object : BellalinInterstitialAdListener() {
    override fun onAdLoadSucceeded(ad: BellalinInterstitial) { events += "loaded" }
    override fun onAdLoadFailed(ad: BellalinInterstitial, status: BellalinAdRequestStatus) { events += "failed:" + status.javaClass.simpleName }
    override fun onAdDisplayed(ad: BellalinInterstitial) { events += "displayed" }
    // A null ad data prints as impression:null.
    override fun onAdImpression(ad: BellalinInterstitial, bellalinAdData: BellalinAdData?) { events += "impression:" + bellalinAdData?.lineItemId }
    override fun onAdClicked(ad: BellalinInterstitial, params: HashMap<String, Any>) { events += "clicked" }
    override fun onAdDismissed(ad: BellalinInterstitial) { events += "dismissed" }
    // Rewards print with Map's toString, for example rewards:{coins=10}; null prints as
    // rewards:null.
    override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) { events += "rewards:$rewards" }
}

/** Loads an interstitial of the ad unit, its callbacks recorded into events, and waits for the load's answer. */
fun loadInterstitial(activity: Activity, adUnitId: String, events: MutableList<String>) = BellalinInterstitial(activity, adUnitId).apply {
    setAdListener(recordInterstitial(events))
    load()
    // Waits only for the first callback, either loaded or failed:<reason>; callers check which it
    // was.
    idleUntil { events.isNotEmpty() }
}

/** Starts a stand-in server that also serves the test network, and initialises the SDK against it. */
fun startServerWithTestnet(): StandInAdServer {
    // Clears any SDK state left by an earlier test before there is a new server to initialise
    // against.
    forgetSdk()
    return StandInAdServer.start().also {
        // Added before initialisation, because the changed mediation config is only read when the
        // SDK initialises.
        it.addTestnet()
        assertTrue(initializeSdk(it).isSuccess)
    }
}

/**
 * Banner counterpart of recordInterstitial with the same line formats; this listener records only
 * load, impression and click.
 */
fun recordBanner(events: MutableList<String>) = object : BellalinBannerAdListener() {
    override fun onAdLoadSucceeded(ad: BellalinBanner) { events += "loaded" }
    override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) { events += "failed:" + status.javaClass.simpleName }
    override fun onAdImpression(ad: BellalinBanner, bellalinAdData: BellalinAdData?) { events += "impression:" + bellalinAdData?.lineItemId }
    override fun onAdClicked(ad: BellalinBanner, params: HashMap<String, Any>) { events += "clicked" }
}

/** Loads a 320x50 banner of the ad unit on the activity's screen, its callbacks recorded into events, and waits for two of them. */
fun showBanner(activity: Activity, adUnitId: String, events: MutableList<String>) = BellalinBanner(activity, adUnitId).apply {
    setBannerSize(AdSize(320, 50))
    setAdListener(recordBanner(events))
    // Added to the content view before load, so the ad view lands on screen and can count its
    // impression. The view also keeps the banner referenced.
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(this)
    load()
    // Normally the two lines are loaded and then the impression.
    idleUntil { events.size >= 2 }
}

/** Serves the stand-in's own content for a config type, changed by the block; takes effect at the next initialisation. */
fun StandInAdServer.changeConfig(type: String, change: JSONObject.() -> Unit) {
    // Reads the server's original configs.json on every call, so a second change of the same type
    // replaces the first instead of adding to it.
    val configs = JSONObject(StandInAdServer::class.java.classLoader!!.getResource("standin/configs.json")!!.readText())
    replaceConfig(type, configs.getJSONObject(type).apply(change))
}

/** Initialises the SDK again, its stored configs made stale so that every one is fetched anew. */
fun reinitializeSdk(server: StandInAdServer): Boolean {
    // keepStore keeps the stored configs, which serve the new initialisation while the fresh fetch
    // runs.
    forgetSdk(keepStore = true)
    // Moves every service type's last attempt far into the past, so each config is due to be
    // fetched again.
    PrimeModule.storage!!.run { ServiceType.values().forEach { setLastAttemptedTs(it, -10_000_000_000L) } }
    val initialised = initializeSdk(server).isSuccess
    // Stale configs are served from the store while they are fetched again.
    val fetch = CoroutineScope(Dispatchers.Default).launch { PrimeModule.awaitFetch() }
    idleUntil { fetch.isCompleted }
    // Reports only whether initialisation succeeded; by now the fetch has also finished.
    return initialised
}

/** Adds the test-only network "testnet" (TestnetAdapters.kt) to the mediation config. */
fun StandInAdServer.addTestnet() = changeConfig("primeMediation") {
    // headerBidder false makes testnet a passive bidder, with a 5000 ms timeout.
    getJSONArray("adapters").put(JSONObject("""{"networkId": "testnet", "adapterName": "Testnet", "headerBidder": false, "timeout": 5000, "adapterMeta": {}}"""))
}

/** An ad unit of the given format whose ads are the given JSON objects, as in adunits.json. */
fun adUnit(format: String, vararg ads: String, extra: String = "") = JSONObject("""{"format": "$format", $extra "ads": [${ads.joinToString()}]}""")

/** An InMobi header-bidding ad with its Base64 markup ("<creative>") already in the creative. */
const val INMOBI_AD = """{"networkId": "inmobi", "s2s": true, "lineItemId": "li-inmobi", "lineItemMeta": {"PLACEMENT_ID": 1001},
    "creative": {"markupType": 1, "pubContent": "PGNyZWF0aXZlPg==", "creativeId": "cr-inmobi"}}"""
