/*
 * Covers the panels shown when no page can load, and the switching between roots on load errors.
 * The panel follows what was reachable: no network; neither a line nor the resolver; or the
 * resolver but no line. screen.texts() reads the panel, and the L strings identify it.
 */
package app.shell

import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Line
import stubs.Publisher
import stubs.network
import stubs.until

@RunWith(RobolectricTestRunner::class)
class ErrorPanelsTest : WithLines() {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun noNetworkShowsItsPanelAndStartsAgainWhenBack() {
        // An offline launch shows the no-network panel; once the network returns, the app starts
        // over and loads the live line.
        val (_, screen) = launch(resolver, live.url, online = false)
        until { L.noNetTitle in screen.texts() }
        assertTrue(L.retry in screen.texts())
        network(app, true)
        until { screen.loaded == live.url }
    }

    @Test fun noLineAndNoResolverIsUnstable() {
        resolver.stop()
        val (_, screen) = launch(resolver, dead.url)
        until { L.unstableTitle in screen.texts() }
        assertTrue(L.retry in screen.texts())
    }

    @Test fun noLineButASourceReachedIsBlockedAndPollsForANewConfig() {
        // The resolver answers but the only line is dead, which gives the blocked panel; more adds
        // the fallback publish page.
        val (c, screen) = launch(resolver, dead.url) { put("fallback", "https://fallback.example/") }
        until { L.blockedTitle in screen.texts() }
        assertTrue(L.retry in screen.texts())
        screen.tap("new@support.example")
        assertEquals("new@support.example", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.tap(L.openPublishPage)
        assertEquals("https://fallback.example/", shadowOf(c.get()).nextStartedActivity.data.toString())
        // A newer config is published while the panel is up. After 179 s, plus a real pause for
        // the background fetch, nothing has loaded. One more second reaches 180 s, and the poll
        // then loads the live line.
        resolver.records["t.mirror-one.example"] = listOf(Publisher.sign(JSONObject().put("v", 2).put("home", JSONArray(listOf(live.url))).toString()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        Thread.sleep(300)
        assertEquals(null, screen.loaded)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { screen.loaded == live.url }
    }

    @Test fun loadErrorsSwitchRootsKeepThePathOnceAndGiveUpOnTheFourth() {
        val other = Line("127.0.0.4")
        val (_, screen) = launch(resolver, live.url, other.url)
        until { screen.loaded != null }
        screen.finish()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        fun fail(url: String) { val before = screen.loaded; shadowOf(screen.web).webViewClient.onReceivedError(screen.web, req(url), error); until { screen.loaded != before } }
        val a = screen.loaded!!
        val b = (listOf(live.url, other.url) - a).single()
        // The first error on a/v/1?x=2 moves to the other root and keeps the path /v/1.
        fail("$a/v/1?x=2")
        val first = Uri.parse(screen.loaded)
        assertEquals("/v/1", first.path)
        assertEquals(Uri.parse(b).host, first.host)
        // Later errors go to the bare roots, so the path is carried over only once.
        fail(screen.loaded!!)
        assertEquals(a, screen.loaded)
        fail(screen.loaded!!)
        assertEquals(b, screen.loaded)
        // The fourth error loads nothing and ends on the blocked panel.
        shadowOf(screen.web).webViewClient.onReceivedError(screen.web, req(screen.loaded!!), error)
        until { L.blockedTitle in screen.texts() }
        other.down()
    }
}
