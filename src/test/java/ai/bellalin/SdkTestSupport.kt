/*
 * Test helpers that reset the SDK's process-wide state, initialise it against a StandInAdServer
 * and run the Robolectric main looper until the expected work is done. ClassServer ties these
 * together. Its first get starts a server, clears earlier SDK state, applies the change block and
 * asserts that initialisation succeeds; later gets return the same server. drawTextureViews fills
 * in the surface that frame drawing would give a TextureView.
 */
package ai.bellalin

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.core.KeyValueStore
import ai.bellalin.prime.PrimeModule
import ai.bellalin.prime.SdkInitializer
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInAdServer

/**
 * Runs the main looper until the condition holds, failing after the timeout.
 */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // On timeout, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to post their results to the main looper before
        // the next idle.
        Thread.sleep(10)
    }
}

/**
 * The SDK keeps its state in objects that outlive a Robolectric test: forget the last
 * initialisation, its configs and, unless keepStore, its stored data.
 */
fun forgetSdk(keepStore: Boolean = false) {
    SdkInitializer.sdkInitialized = false
    SdkInitializer.primaryFlag.set(false)
    runBlocking { PrimeModule.cancelFetch() }
    // Cleared so that stored values do not carry into the next test; keepStore=true keeps them.
    if (!keepStore) KeyValueStore.instances.clear()
}

/**
 * Initialises the SDK against the stand-in server and returns what the listener reported.
 */
fun initializeSdk(server: StandInAdServer, appId: String = "test-app", timeoutMs: Long = 10_000): Result<Unit> {
    // Set before initialize, using the server's /configs path.
    RootConfig.mockUrl = server.url() + "/configs"
    var result: Result<Unit>? = null
    BellalinSdk.initialize(BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), appId).build()) {
        // A null error maps to success, and any Error maps to a failure carrying it.
        result = if (it == null) Result.success(Unit) else Result.failure(it)
    }
    idleUntil(timeoutMs) { result != null }
    // Non-null here, since idleUntil returns only after the listener has set it; a timeout throws
    // instead.
    return result!!
}

/**
 * Robolectric draws no frames, so a TextureView never gets the SurfaceTexture that its first
 * hardware-accelerated draw makes: hands one, as that draw would, to each TextureView under root
 * that is on screen and has none yet.
 */
fun drawTextureViews(root: View) {
    // isShown and a visible global rect limit this to views that would be drawn, and isAvailable
    // keeps a view from getting a second texture.
    if (root is TextureView && !root.isAvailable && root.isShown && root.getGlobalVisibleRect(Rect())) {
        val texture = SurfaceTexture(0)
        root.setSurfaceTexture(texture)
        // The listener is told of the texture with the view's current size.
        root.surfaceTextureListener?.onSurfaceTextureAvailable(texture, root.width, root.height)
    } else if (root is ViewGroup) {
        // A TextureView is never a ViewGroup, so recursion stops there; a hidden TextureView is
        // simply skipped.
        for (i in 0 until root.childCount) drawTextureViews(root.getChildAt(i))
    }
}

/**
 * The stand-in server of a test class: started by the class's first test, changed by the block,
 * with the SDK initialised against it; stopped after the class.
 */
class ClassServer(private val change: StandInAdServer.() -> Unit = {}) {
    private var server: StandInAdServer? = null

    // Starts the server lazily on the first get; forgetSdk runs before the change block, so the
    // block and initialisation start from clean state.
    fun get(): StandInAdServer = server ?: StandInAdServer.start().also {
        forgetSdk()
        it.change()
        server = it
        // Fails the test if initialisation reports an error; server is already set, so stop can
        // still shut it down.
        org.junit.Assert.assertTrue(initializeSdk(it).isSuccess)
    }

    fun stop() {
        server?.stop()
        // Nulled so that the next get starts a fresh server.
        server = null
    }
}
