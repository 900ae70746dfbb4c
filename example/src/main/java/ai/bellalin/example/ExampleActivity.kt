/*
 * Runs the SDK end to end in one screen: it initialises the SDK, then loads one ad of each format
 * and writes every callback to a text view and to the log. Each ad load raises a shared counter
 * through begin() and lowers it through end() when its listener reports the ad is finished. The
 * done flag is set when that counter returns to zero, and a driver polls that flag. Banners,
 * native cards and the splash view go into a vertical layout under the output text. Interstitials
 * show themselves as soon as they load.
 */
package ai.bellalin.example

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinAdData
import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.BellalinBanner
import ai.bellalin.ads.BellalinInterstitial
import ai.bellalin.ads.BellalinNative
import ai.bellalin.ads.BellalinNativeAdViewConfiguration
import ai.bellalin.ads.BellalinSplash
import ai.bellalin.ads.NativeAd
import ai.bellalin.ads.containers.BellalinImageView
import ai.bellalin.ads.containers.BellalinMediaView
import ai.bellalin.ads.containers.BellalinNativeAdContainer
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.ads.listeners.BellalinNativeAdLoadListener
import ai.bellalin.ads.listeners.BellalinSplashAdListener
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An app that initialises the Bellalin SDK, loads each ad format and shows what the SDK reports.
 */
class ExampleActivity : Activity() {
    private lateinit var output: TextView
    private lateinit var content: LinearLayout
    /**
     * Number of loads still in progress; begin() adds one and end() removes one.
     */
    private var running = 0

    /** The SDK's own listener is held weakly, so the app keeps it. */
    private lateinit var initListener: BellalinSdkInitializationListener
    /**
     * Null until the init listener runs, then true or false; a runner reads it to tell whether
     * initialisation succeeded.
     */
    var initialised: Boolean? = null
        private set

    /** True once initialisation and every ad started after it have finished. */
    var done = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        output = TextView(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(output)
        }
        setContentView(content)
        // Where the SDK fetches its configs from, when not from its own servers.
        intent.getStringExtra(EXTRA_CONFIGS_URL)?.let { RootConfig.mockUrl = it }

        BellalinSdk.setLogLevel(BaseBellalinInit.LogLevel.DEBUG)
        BellalinSdk.setPPID("example-user")
        // The extra begin()/end() pair keeps the counter above zero while loadAds() starts every
        // ad, so an ad that finishes early cannot set done too soon. If initialisation fails, the
        // pair is the only work: the counter goes 0 → 1 → 0 and done becomes true at once. On
        // success with nine loads it goes 1 → 10, and end() brings it to 9.
        initListener = BellalinSdkInitializationListener { error ->
            initialised = error == null
            show(if (error == null) "SDK initialised" else "SDK failed to initialise: ${error.message}")
            begin()
            if (error == null) loadAds()
            end()
        }
        // The listener is stored in a field before this call because the SDK holds it only weakly.
        BellalinSdk.initialize(BellalinSdkConfiguration.Builder(this, APP_ID).build(), initListener)
    }

    /** Loads one ad of each format; each one calls begin() when it starts and end() when it is over. */
    private fun loadAds() {
        // Every helper calls begin() before it loads, and its ad may finish in any order.
        loadBanner("Banner", "adUnit-banner", closeOnImpression = false)
        loadInterstitial("Interstitial", "adUnit-interstitial")
        loadInterstitial("Rewarded", "adUnit-rewarded")
        loadMediatedNative()
        loadSplash()
        loadBanner("Bellalin banner", "adUnit-bellalin-banner", closeOnImpression = true)
        loadInterstitial("Bellalin interstitial", "adUnit-bellalin-interstitial")
        loadInterstitial("Bellalin rewarded", "adUnit-bellalin-rewarded")
        loadBellalinNative()
    }

    /** Ads whose listeners the SDK reaches only through a weak reference to the ad. */
    private val mediatedAds = mutableListOf<Any>()

    /**
     * Prints the status's class name, not just its message, so the kinds of failure can be told
     * apart in the log.
     */
    private fun failed(label: String, status: BellalinAdRequestStatus) =
        show("$label: onAdLoadFailed ${status.javaClass.simpleName} (${status.message})")

    /**
     * Gives null for a missing BellalinAdData, and the log line then shows "null".
     */
    private fun data(adData: BellalinAdData?) = adData?.run { "$networkName $lineItemId" }

    /**
     * A banner in the layout, served by the stand-in networks' passive bids or by Bellalin's own HTML
     * (MRAID) creative; over once its impression is counted, when the Bellalin one is closed.
     */
    private fun loadBanner(label: String, adUnitId: String, closeOnImpression: Boolean) {
        begin()
        val banner = BellalinBanner(this, adUnitId)
        // AdSize is in dp, so this requests the standard 320x50 banner.
        banner.setBannerSize(AdSize(320, 50))
        banner.setAdListener(object : BellalinBannerAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinBanner) = show("$label: onAdLoadSucceeded ${data(ad.getBellalinAdData())}")
            // A failed load ends this banner's run, just as its impression does.
            override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) { failed(label, status); end() }
            override fun onAdImpression(ad: BellalinBanner, bellalinAdData: BellalinAdData?) {
                show("$label: onAdImpression ${data(bellalinAdData)}" + if (closeOnImpression) ", closing it" else "")
                // Only the closing variant is taken out of the layout and destroyed. The other
                // banner stays on screen after its impression.
                if (closeOnImpression) {
                    content.removeView(ad)
                    ad.destroy()
                }
                end()
            }
            override fun onAdClicked(ad: BellalinBanner, params: HashMap<String, Any>) = show("$label: onAdClicked")
            override fun onUserLeftApplication(ad: BellalinBanner) = show("$label: onUserLeftApplication")
            override fun onAdExpanded(ad: BellalinBanner) = show("$label: onAdExpanded")
            override fun onAdCollapsed(ad: BellalinBanner) = show("$label: onAdCollapsed")
        })
        // The banner is added to the layout before load(), so it has a parent when the creative
        // arrives.
        content.addView(banner)
        banner.load()
    }

    /** An interstitial (mediated, or a Bellalin HTML creative), rewarded when the ad unit's reply says so, shown once loaded; over when dismissed. */
    private fun loadInterstitial(label: String, adUnitId: String) {
        begin()
        val interstitial = BellalinInterstitial(this, adUnitId)
        // Held in mediatedAds so the interstitial stays strongly reachable while the SDK keeps
        // only a weak reference.
        mediatedAds += interstitial
        interstitial.setAdListener(object : BellalinInterstitialAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinInterstitial) {
                show("$label: onAdLoadSucceeded ${data(ad.bellalinAdData)}, showing it")
                // The ad is shown straight from the load callback. Its run ends later, in
                // onAdDismissed or onAdDisplayFailed.
                ad.show()
            }
            override fun onAdLoadFailed(ad: BellalinInterstitial, status: BellalinAdRequestStatus) { failed(label, status); end() }
            override fun onAdDisplayed(ad: BellalinInterstitial) = show("$label: onAdDisplayed")
            override fun onAdDisplayFailed(ad: BellalinInterstitial) { show("$label: onAdDisplayFailed"); end() }
            override fun onAdImpression(ad: BellalinInterstitial, bellalinAdData: BellalinAdData?) = show("$label: onAdImpression ${data(bellalinAdData)}")
            override fun onAdClicked(ad: BellalinInterstitial, params: HashMap<String, Any>) = show("$label: onAdClicked")
            override fun onUserLeftApplication(ad: BellalinInterstitial) = show("$label: onUserLeftApplication")
            override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) = show("$label: onRewardsUnlocked $rewards")
            override fun onAdDismissed(ad: BellalinInterstitial) { show("$label: onAdDismissed"); end() }
        })
        interstitial.load()
    }

    /** A native ad set on a container in the layout; over once it is set. */
    private fun loadMediatedNative() {
        begin()
        val native = BellalinNative(this, "adUnit-native")
        mediatedAds += native
        native.setAdListener(object : BellalinNativeAdLoadListener() {
            override fun onAdLoadSucceeded(ad: NativeAd) {
                show("Native: onAdLoadSucceeded ${data(ad.bellalinAdData)}, setting it on a container")
                // The loaded NativeAd is kept as well as its loader, for the same reason as in the
                // interstitial code.
                mediatedAds += ad
                val container = BellalinNativeAdContainer(this@ExampleActivity)
                container.setNativeAdListener(object : BellalinNativeAdListener() {
                    override fun onAdImpression(adData: BellalinAdData?) = show("Native: onAdImpression ${data(adData)}")
                    override fun onAdClicked(params: HashMap<String, Any>) = show("Native: onAdClicked")
                    override fun onVideoStarted() = show("Native: onVideoStarted")
                    override fun onVideoCompleted() = show("Native: onVideoCompleted")
                })
                // The container is added to the layout first and the ad is set on it second. end()
                // follows at once, so later impression and video events are logged after the run
                // may already be done.
                content.addView(container)
                container.setNativeAd(ad)
                end()
            }
            override fun onAdLoadFailed(status: BellalinAdRequestStatus) { failed("Native", status); end() }
        })
        native.load()
    }

    /** A splash, its view put in the layout once loaded; over then, or when it fails. */
    private fun loadSplash() {
        begin()
        val splash = BellalinSplash(this, "adUnit-splash", AdSize(320, 480))
        mediatedAds += splash
        splash.setAdListener(object : BellalinSplashAdListener() {
            override fun onAdLoadSucceeded(ad: BellalinSplash) {
                show("Splash: onAdLoadSucceeded, showing its view")
                // getAdView may return null; then nothing is added, and the run still ends.
                ad.getAdView(BellalinNativeAdViewConfiguration.Builder().build())?.let { content.addView(it) }
                end()
            }
            override fun onAdLoadFailed(ad: BellalinSplash, status: BellalinAdRequestStatus) { failed("Splash", status); end() }
            override fun onAdDisplayed(ad: BellalinSplash) = show("Splash: onAdDisplayed")
            override fun onAdImpression(ad: BellalinSplash, bellalinAdData: BellalinAdData?) = show("Splash: onAdImpression ${data(bellalinAdData)}")
            // Dismissal is only logged here, because this run already ended when the ad loaded.
            override fun onAdDismissed(ad: BellalinSplash) = show("Splash: onAdDismissed")
        })
        splash.load()
    }

    /** Keeps Bellalin's own native ad while it loads. */
    private var bellalinNative: BellalinNative? = null

    /**
     * Bellalin's own native ad (native JSON, its media a VAST video): set on a card of asset views at
     * the top of the screen once loaded; over when its video has played through.
     */
    private fun loadBellalinNative() {
        begin()
        val label = "Bellalin native"
        // Loaded with the application context, the ad follows no activity's lifecycle: the other
        // ads' screens come and go while its video plays.
        val native = BellalinNative(applicationContext, "adUnit-bellalin-native")
        bellalinNative = native
        native.setAdListener(object : BellalinNativeAdLoadListener() {
            override fun onAdLoadSucceeded(ad: NativeAd) {
                show("$label: onAdLoadSucceeded ${data(ad.bellalinAdData)}, setting it on a card")
                // Each asset view gets a generated id, so the card can find it through the
                // set…ViewId calls below.
                val title = TextView(this@ExampleActivity).apply { id = View.generateViewId() }
                val cta = TextView(this@ExampleActivity).apply { id = View.generateViewId() }
                val icon = BellalinImageView(this@ExampleActivity).apply { id = View.generateViewId() }
                val adChoices = BellalinImageView(this@ExampleActivity).apply { id = View.generateViewId() }
                val media = BellalinMediaView(this@ExampleActivity).apply { id = View.generateViewId() }
                val card = BellalinNativeAdContainer(this@ExampleActivity)
                card.addView(LinearLayout(this@ExampleActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(LinearLayout(this@ExampleActivity).apply {
                        // These sizes are in pixels, because ViewGroup.addView(child, width,
                        // height) takes pixels: a 48x48 icon, a 16x16 ad choices mark and a
                        // 320x180 media area.
                        addView(icon, 48, 48)
                        addView(title)
                        addView(adChoices, 16, 16)
                    })
                    addView(media, 320, 180)
                    addView(cta)
                })
                // The ids must be registered before setNativeAd(), because they tell the container
                // which child shows each asset.
                card.setTitleViewId(title.id)
                card.setCTAViewId(cta.id)
                card.setIconViewId(icon.id)
                card.setAdChoicesViewId(adChoices.id)
                card.setMediaViewId(media.id)
                card.setNativeAdListener(object : BellalinNativeAdListener() {
                    override fun onAdImpression(data: BellalinAdData?) = show("$label: onAdImpression")
                    override fun onAdClicked(params: HashMap<String, Any>) = show("$label: onAdClicked")
                    override fun onUserLeftApplication() = show("$label: onUserLeftApplication")
                    override fun onVideoStarted() = show("$label: onVideoStarted")
                    override fun onVideoPaused() = show("$label: onVideoPaused")
                    override fun onVideoResumed() = show("$label: onVideoResumed")
                    override fun onVideoCompleted() {
                        show("$label: onVideoCompleted")
                        // The SDK puts the companion in the video's place right after telling this.
                        media.post {
                            show("$label: its media view shows ${media.getChildAt(0)?.javaClass?.simpleName} (the companion)")
                            end()
                        }
                    }
                })
                // addContentView lays the card over the existing content, full width at the top of
                // the window.
                addContentView(card, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                card.setNativeAd(ad)
                // Reads back what setNativeAd() filled in. Empty text or a null media child shows
                // that an asset was not rendered.
                show("$label: rendered: title \"${title.text}\", call to action \"${cta.text}\", " +
                    "icon ${icon.childCount} view, ad choices ${adChoices.childCount} view, media ${media.getChildAt(0)?.javaClass?.simpleName}")
            }
            override fun onAdLoadFailed(status: BellalinAdRequestStatus) { failed(label, status); end() }
        })
        native.load()
    }

    /**
     * Must be called before the matching load starts, so the counter never reaches zero while work
     * is pending.
     */
    private fun begin() {
        running++
    }

    private fun end() {
        // done is never set back to false, so a begin() after it has no effect on it.
        if (--running == 0) done = true
    }

    /**
     * Writes each line both to the screen and to logcat under TAG.
     */
    private fun show(line: String) {
        output.append(line + "\n")
        Log.i(TAG, line)
    }

    companion object {
        /**
         * Public so a runner can pass the config URL in the activity's intent.
         */
        const val EXTRA_CONFIGS_URL = "configsUrl"
        private const val APP_ID = "example-app"
        private const val TAG = "BellalinExample"
    }
}
