/*
 * Runs the example activity as a Robolectric test against a local ad server and streams the log to
 * stdout. After launch, one loop repeatedly advances the looper clock, draws texture views and
 * lets ExampleHost open and close screens. The loop ends when the activity reports done or after
 * 60 s. The test fails only if SDK initialisation did not succeed, and the server is stopped in
 * every case. main() allows the test to be run as a plain program.
 */
package ai.bellalin.example

import ai.bellalin.drawTextureViews
import ai.bellalin.rendering.PageLoadingWebView
import ai.bellalin.rendering.showWindow
import android.content.Intent
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.server.StandInAdServer

/**
 * Starts the example app under Robolectric, the Android host here, against the stand-in ad
 * server, and prints its log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [PageLoadingWebView::class])
class ExampleRun {

    @Test
    fun run() {
        // Sends Log output, from the SDK and from the example, to the console.
        ShadowLog.stream = System.out
        val server = StandInAdServer.start()
        // Picasso's provider, which an app's merged manifest declares; Robolectric creates none.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_CONFIGS_URL, server.url() + "/configs")
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            activity.showWindow()
            val host = ExampleHost(activity.application)
            // A 60 s cap on the loop, so a missing callback cannot hang the run.
            val deadline = System.currentTimeMillis() + 60_000
            while (!activity.done && System.currentTimeMillis() < deadline) {
                // The clock runs on: delayed work of the main looper and of background loopers (the
                // video player's) waits on it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                drawTextureViews(activity.window.decorView)
                host.step()
                // Real sleep lets network threads make progress and advances the wall clock that
                // ExampleHost uses to close screens.
                Thread.sleep(20)
            }
            // Only initialisation is checked. Reaching the deadline with done still false does not
            // fail the test.
            check(activity.initialised == true) { "the example did not initialise the SDK" }
        } finally {
            // The server is stopped even when the check or the loop throws.
            server.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the test through JUnit. Exit code 0 means success, 1 means any failure, and
            // each failure's stack trace is printed first.
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
