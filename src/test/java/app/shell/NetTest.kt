/*
 * Calls Net directly against local lines and the test resolver to check the line race, config
 * fetching over TXT records and the reached and ping flags.
 */
package app.shell

import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Line
import stubs.Publisher
import stubs.Resolver

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val resolver = Resolver()
    @After fun stop() = resolver.stop()

    private fun cfg(v: Int) = JSONObject().put("v", v).put("home", "https://a.example").toString()

    @Test fun raceGivesTheLiveLineAsGivenOrNull() = runBlocking {
        val dead = Line("127.0.0.4").apply { down() }
        val live = Line("127.0.0.5")
        // The winner comes back exactly as given, trailing slash included; the probe is appended
        // after that slash is trimmed.
        assertEquals(live.url + "/", Net.race(listOf(dead.url, live.url + "/"), "/robots.txt"))
        live.down()
        assertNull(Net.race(listOf(dead.url, live.url), "/robots.txt"))
        assertNull(Net.race(emptyList(), "/robots.txt"))
    }

    @Test fun fetchGivesTheNewestVerifiedConfigAboveV() = runBlocking {
        val other = KeyPairGenerator.getInstance("EC").generateKeyPair().private
        resolver.records["a.example"] = listOf(Publisher.sign(cfg(4)), Publisher.sign(cfg(6)),
            Publisher.sign(cfg(20), other), Publisher.sign("{not json"), "garbage")
        resolver.records["b.example"] = listOf(Publisher.seal(cfg(8)))
        Net.resolvers = listOf(resolver.url)
        // With v = 5, v6 passes while the v20 blob fails under another key. The bad JSON, the
        // garbage and the https source are skipped, and the sealed v8 from b wins.
        val f = Net.fetchConfigEx(listOf("txt:a.example", "https://b.example", "txt:b.example"), 5)
        assertTrue(f.reached)
        assertEquals(8L to cfg(8), f.config)
        // With v = 6, v6 is not above the floor and v20 fails verification, so there is no config.
        assertNull(Net.fetchConfigEx(listOf("txt:a.example"), 6).config)
    }

    @Test fun reachedOnlyWhenAResolverAnswers() = runBlocking {
        Net.resolvers = listOf(resolver.url)
        // An answer with no records still counts as reached; only a stopped resolver gives false.
        val f = Net.fetchConfigEx(listOf("txt:none.example"), 0)
        assertTrue(f.reached && f.config == null)
        assertTrue(Net.dohPing())
        resolver.stop()
        assertFalse(Net.fetchConfigEx(listOf("txt:none.example"), 0).reached)
        assertFalse(Net.dohPing())
    }
}
