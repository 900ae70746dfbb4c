package ai.bellalin.example

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An app that initialises the Bellalin SDK, loads each ad format and shows what the SDK reports.
 */
class ExampleActivity : Activity() {
    private lateinit var output: TextView
    private lateinit var content: LinearLayout
    private var running = 0

    /** The SDK's own listener is held weakly, so the app keeps it. */
    private lateinit var initListener: BellalinSdkInitializationListener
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
        initListener = BellalinSdkInitializationListener { error ->
            initialised = error == null
            show(if (error == null) "SDK initialised" else "SDK failed to initialise: ${error.message}")
            begin()
            if (error == null) loadAds()
            end()
        }
        BellalinSdk.initialize(BellalinSdkConfiguration.Builder(this, APP_ID).build(), initListener)
    }

    /** Loads one ad of each format; each one calls begin() when it starts and end() when it is over. */
    private fun loadAds() {
    }

    private fun begin() {
        running++
    }

    private fun end() {
        if (--running == 0) done = true
    }

    private fun show(line: String) {
        output.append(line + "\n")
        Log.i(TAG, line)
    }

    companion object {
        const val EXTRA_CONFIGS_URL = "configsUrl"
        private const val APP_ID = "example-app"
        private const val TAG = "BellalinExample"
    }
}
