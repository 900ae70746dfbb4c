/*
 * Checks how config classes map to and from JSON. MediationServerConfig is read through its
 * schema, and RootConfig and RenderConfig through their converters. The cases cover nested
 * objects, lists, keyed maps, raw JSON fields, defaults for absent keys, and a write-back that
 * reads the same again.
 */
package ai.bellalin.core

import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.configs.RenderConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonConverterTest {

    @Test
    fun `maps nested objects, registered lists and raw JSON, and keeps defaults for absent keys`() {
        val json = JSONObject(
            """{"expiry": 5, "adapters": [{"networkId": "n1", "adapterName": "Unity", "headerBidder": true,
               "timeout": 3, "adapterMeta": {"GAME_ID": "g"}}],
               "adUnits": [{"adUnitId": "u1", "refresh": 30, "hbNetworks": ["n1", "n2"]}]}"""
        )
        // adUnits is a JSON array but is read into adUnitMap keyed by adUnitId, so u1 is looked up
        // by its id. The timeout 3 is read as the Long 3L.
        val config = MediationServerConfig.buildSchema().fromJSON(json, MediationServerConfig::class.java)!!
        val adapter = config.adapters!![0]
        assertEquals("Unity", adapter.adapterName)
        assertEquals(3L, adapter.timeout)
        // adapterMeta stays raw JSON and is read with getString.
        assertEquals("g", adapter.adapterMeta.getString("GAME_ID"))
        assertEquals(listOf("n1", "n2"), config.adUnitMap!!["u1"]!!.hbNetworks)
        assertEquals(5L, config.expiry)

        // Only sdk is given, yet retry and ids are still built, with their defaults count 2 and
        // gpid true.
        val root = RootConfig.converter.fromJSON(JSONObject("""{"sdk": {"latest": "9"}}"""), RootConfig::class.java)!!
        assertEquals("9", root.sdk!!.latest)
        assertEquals(2, root.retry!!.count)
        assertTrue(root.ids!!.gpid)
    }

    @Test
    fun `maps registered maps of objects and writes back what it read`() {
        val json = JSONObject("""{"impressionViewability": {"base": {}, "banner": {"display": {"minPercentageViewed": 70}}}}""")
        val config = RenderConfig.converter.fromJSON(json, RenderConfig::class.java)!!
        // Both keys become entries, base too despite its empty object, hence size 2.
        assertEquals(2, config.impressionViewability!!.size)
        assertEquals(70, config.impressionViewability!!["banner"]!!.display!!.minPercentageViewed)
        val written = config.toJson()!!
        assertTrue(written.getJSONObject("impressionViewability").has("banner"))
        assertNull(written.opt("mType"))
        val again = RenderConfig.converter.fromJSON(written, RenderConfig::class.java)!!
        // Reading the written JSON and writing it again gives the same text, so toJson and
        // fromJSON agree for this config.
        assertEquals(written.toString(), again.toJson().toString())
    }
}
