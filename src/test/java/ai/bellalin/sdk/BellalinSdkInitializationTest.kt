/*
 * Tests BellalinSdk initialisation against a StandInAdServer started fresh for each test, with
 * forgetSdk clearing the SDK's state and setPPID(null) clearing any PPID first. It covers success,
 * a blank app id, a slow start, HTTP and config failures, serving of cached configs and 304
 * answers, analytics sent only with a PPID, and a cleared PPID staying cleared across a restart.
 * Tests call forgetSdk again between initialisations; keepStore = true keeps the stored configs
 * and values.
 */
package ai.bellalin.sdk

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.core.KeyValueStore
import ai.bellalin.core.ServiceType
import ai.bellalin.core.UserInfo
import ai.bellalin.forgetSdk
import ai.bellalin.idleUntil
import ai.bellalin.initializeSdk
import ai.bellalin.prime.PrimeModule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInAdServer

@RunWith(RobolectricTestRunner::class)
class BellalinSdkInitializationTest {
    private lateinit var server: StandInAdServer

    @Before
    fun setUp() {
        forgetSdk()
        BellalinSdk.setPPID(null)
        server = StandInAdServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun `initialises against the configs server and keeps its configs`() {
        assertTrue(initializeSdk(server).isSuccess)
        // Every service type except TYPE_WRAP_CONFIG must have its config.
        assertTrue(PrimeModule.hasAllConfigs(ServiceType.values().filter { it != ServiceType.TYPE_WRAP_CONFIG }.toTypedArray()))
        assertEquals(server.url() + "/bid", PrimeModule.resolveConfig(ServiceType.TYPE_MEDIATION_CLIENT).toJson()!!.getString("url"))
    }

    @Test
    fun `a blank app id fails at once`() {
        var error: Error? = null
        // The error is asserted with no looper step in between, so a blank app id must be reported
        // during the call.
        BellalinSdk.initialize(BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), "  ").build()) { error = it }
        assertNotNull(error)
    }

    @Test
    fun `a listener that only the SDK holds still hears a slow start's result`() {
        // initialize is called directly here, so the configs URL is set on RootConfig itself.
        RootConfig.mockUrl = server.url() + "/configs"
        server.delayNext("/configs", 500)
        var heard = false
        BellalinSdk.initialize(BellalinSdkConfiguration.Builder(RuntimeEnvironment.getApplication(), "test-app").build()) { heard = it == null }
        // Garbage collection runs at each poll, so this only passes if the SDK keeps the lambda
        // reachable until it reports.
        idleUntil { System.gc(); heard }
    }

    @Test
    fun `an HTTP error from the configs server fails initialisation`() {
        // The first attempt and the default root config's two retries, 10 s apart
        server.failNext("/configs", 3, 500)
        // The 30 s timeout covers the first attempt and its two 10 s retries.
        assertTrue(initializeSdk(server, timeoutMs = 30_000).isFailure)
    }

    @Test
    fun `configs without the mediation config or with an invalid one fail initialisation`() {
        // null removes the mediation config from what the server serves.
        server.replaceConfig("primeMediation", null)
        assertTrue(initializeSdk(server).isFailure)
        forgetSdk()
        // A mediation config with an empty adUnits array counts as invalid.
        server.replaceConfig("primeMediation", JSONObject().put("adUnits", org.json.JSONArray()))
        assertTrue(initializeSdk(server).isFailure)
    }

    @Test
    fun `a second initialisation serves the cached configs, and a 304 keeps them`() {
        assertTrue(initializeSdk(server).isSuccess)
        forgetSdk(keepStore = true)
        // With the server failing, success can only come from the stored configs.
        server.failNext("/configs", 5, 503)
        assertTrue(initializeSdk(server).isSuccess)
        // Every stored config is stale now: the server answers 304 to the timestamps the SDK sends.
        forgetSdk(keepStore = true)
        PrimeModule.storage!!.run { ServiceType.values().forEach { setLastAttemptedTs(it, -10_000_000_000L) } }
        assertTrue(initializeSdk(server).isSuccess)
    }

    @Test
    fun `analytics events reach the server only with a PPID, retried when they fail`() {
        assertTrue(initializeSdk(server).isSuccess)
        // Gives analytics time to be sent, so the empty check means none were sent without a PPID.
        Thread.sleep(300)
        assertTrue(server.analyticsEvents().isEmpty())

        forgetSdk()
        BellalinSdk.setPPID("user-1")
        BellalinSdk.setExtras(JSONObject().put("level", "7"))
        // The first analytics post fails with 500; waiting below requires the retried one to
        // arrive.
        server.failNext("/analytics", 1, 500)
        assertTrue(initializeSdk(server).isSuccess)
        idleUntil { server.analyticsEvents().isNotEmpty() }
        val event = server.analyticsEvents()[0].getJSONObject("ext").getJSONArray("events").getJSONObject(0)
        assertTrue(event.getString("name") in setOf("AppLaunch", "AppOpen"))
        // The event's time is wall-clock time, as its installTs is.
        assertTrue(Math.abs(event.getJSONObject("info").getLong("ts") - System.currentTimeMillis()) < 60_000)
        val request = server.analyticsEvents()[0]
        val user = request.getJSONObject("user").getJSONObject("ext")
        assertEquals("user-1", user.getJSONArray("customIds").getJSONObject(0).getString("value"))
        assertEquals("7", user.getString("level"))

        BellalinSdk.cleanUserInfo()
        assertEquals(null, BellalinSdk.getPPID())
        assertEquals(null, BellalinSdk.getExtras())
    }

    @Test
    fun `a PPID cleared with null stays cleared after a restart`() {
        assertTrue(initializeSdk(server).isSuccess)
        val store = KeyValueStore.getInstance(RuntimeEnvironment.getApplication(), UserInfo.USER_INFO_PREFS)
        BellalinSdk.setPPID("user-1")
        // The PPID reaches the store asynchronously, so the test waits for it; after null, the
        // stored value reads as empty.
        idleUntil { store.getValue(UserInfo.PPID_KEY, "") == "user-1" }
        BellalinSdk.setPPID(null)
        idleUntil { store.getValue(UserInfo.PPID_KEY, "") == "" }
        forgetSdk(keepStore = true)
        assertTrue(initializeSdk(server).isSuccess)
        // After a restart with the store kept, the cleared PPID must read as null.
        assertEquals(null, BellalinSdk.getPPID())
    }
}
