/*
 * Tests ShellConfig.open on signed, sealed and damaged blobs, and the clean-up that
 * ShellConfig.parse applies to fields. Also checks that ConfigStore falls back to the builtin
 * config when the saved one is stale or broken.
 */
package app.shell

import java.security.KeyPairGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Publisher

@RunWith(RobolectricTestRunner::class)
class ShellConfigTest {
    /**
     * Holds a duplicate home, an http home, a mixed-case own host and an http bounce.
     */
    private val json = JSONObject().put("v", 3)
        .put("home", JSONArray(listOf("https://a.example", "http://b.example", "https://a.example")))
        .put("own", JSONArray(listOf("Own.example"))).put("sources", JSONArray(listOf("txt:x.example")))
        .put("apk", JSONObject().put("code", 6).put("url", "/app.apk")).put("bounce", "http://c.example/?u={u}")

    @Test fun signedAndSealedConfigsOpenAndParse() {
        for (blob in listOf(Publisher.sign(json.toString()), Publisher.seal(json.toString()))) {
            val c = ShellConfig.parse(ShellConfig.open(blob)!!)
            assertEquals(3L, c.v)
            // Home keeps only the https entries and drops the duplicate.
            assertEquals(listOf("https://a.example"), c.home)
            // Own hosts are lowercased, and the hosts of home are added.
            assertEquals(listOf("own.example", "a.example"), c.own)
            assertEquals(ShellConfig.builtin().sources + "txt:x.example", c.sources)
            assertEquals(6, c.apk!!.code)
            // An http bounce is dropped to an empty string, while an https one below is kept.
            assertEquals("", c.bounce)
        }
        // An apk with an absolute http url gives no apk, and so does code 0 in the next line.
        val https = ShellConfig.parse(json.put("bounce", "https://c.example/?u={u}").put("apk", JSONObject().put("code", 6).put("url", "http://a.example/x.apk")).toString())
        assertEquals("https://c.example/?u={u}", https.bounce)
        assertNull(https.apk)
        assertNull(ShellConfig.parse(json.put("apk", JSONObject().put("code", 0).put("url", "/x.apk")).toString()).apk)
    }

    @Test fun forgedTamperedAndGarbageBlobsGiveNull() {
        val signed = Publisher.sign(json.toString())
        val other = KeyPairGenerator.getInstance("EC").generateKeyPair().private
        val sealed = Publisher.seal(json.toString())
        // The first part of one signed blob joined to the rest of another must fail to open.
        assertNull(ShellConfig.open(Publisher.sign("{\"v\":9}").substringBefore('.') + "." + signed.substringAfter('.')))
        assertNull(ShellConfig.open(Publisher.sign(json.toString(), other)))
        assertNull(ShellConfig.open(sealed.dropLast(4)))
        assertNull(ShellConfig.open("garbage"))
        assertNull(ShellConfig.open("a.b.c"))
    }

    @Test fun storeFallsBackWhenStaleOrUnparsable() {
        val store = ConfigStore(RuntimeEnvironment.getApplication())
        store.save(json.toString())
        store.lastHome = "https://a.example/x"
        // Without fetchedAt the saved config counts as stale; a lastHome on a.example then reads
        // back as null, while one on m.shell.example is kept.
        assertEquals(ShellConfig.builtin(), store.load())
        assertNull(store.lastHome)
        store.lastHome = "https://m.shell.example/x"
        assertEquals("https://m.shell.example/x", store.lastHome)
        // Once fetchedAt is now, the saved v3 loads, and the same a.example lastHome is kept.
        store.fetchedAt = System.currentTimeMillis()
        store.lastHome = "https://a.example/x"
        assertEquals(3L, store.load().v)
        assertEquals("https://a.example/x", store.lastHome)
        store.save("{broken")
        assertEquals(ShellConfig.builtin(), store.load())
    }
}
