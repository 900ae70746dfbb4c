package ai.bellalin.example

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.sdk.BaseBellalinInit
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An app that initialises the Bellalin SDK and shows what it reports.
 */
class ExampleActivity : Activity() {
    private lateinit var output: TextView
    var initialised: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        output = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(output)
        })
        // Where the SDK fetches its configs from, when not from its own servers.
        intent.getStringExtra(EXTRA_CONFIGS_URL)?.let { RootConfig.mockUrl = it }

        BellalinSdk.setLogLevel(BaseBellalinInit.LogLevel.DEBUG)
        BellalinSdk.setPPID("example-user")
        BellalinSdk.initialize(BellalinSdkConfiguration.Builder(this, APP_ID).build()) { error ->
            initialised = error == null
            show(if (error == null) "SDK initialised" else "SDK failed to initialise: ${error.message}")
        }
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
