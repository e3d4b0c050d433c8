/*
 * Tests the pay bridge in MainActivity and PayActivity itself. The bridge starts PayActivity for a
 * result, passing the url, the asking page as referer, the own hosts and the user agent.
 * PayActivity loads the url with that Referer and lets foreign pages load. It finishes with the
 * first own-host URL as its return.
 */
package app.shell

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.until

@RunWith(RobolectricTestRunner::class)
class PayActivityTest : WithLines() {
    @Test fun payFromAnOwnPageStartsPayActivityAndActsOnItsResult() {
        val (c, screen) = launch(resolver, live.url)
        until { screen.loaded != null }
        bridge(screen, "pay", "https://pay.example/p")
        val i = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(PayActivity::class.java.name, i.component!!.className)
        assertEquals("https://pay.example/p", i.getStringExtra("url"))
        assertEquals(live.url, i.getStringExtra("referer"))
        assertTrue("127.0.0.3" in i.getStringArrayExtra("own")!!)
        assertEquals(Links.userAgent(c.get()), i.getStringExtra("ua"))
        // An OK result loads the returned URL in the main WebView.
        shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK, Intent().putExtra("return", "${live.url}/paid"))
        assertEquals("${live.url}/paid", screen.loaded)
        bridge(screen, "pay", "https://pay.example/p")
        // A cancelled result reloads the current page once.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, shadowOf(screen.web).reloadInvocations)
    }

    @Test fun payStartsNothingWithANonHttpUrlOrFromAForeignPage() {
        val (c, screen) = launch(resolver, live.url)
        until { screen.loaded != null }
        // A javascript: url starts nothing. Once the page has moved to a foreign host, even an
        // https pay url is refused.
        bridge(screen, "pay", "javascript:alert(1)")
        screen.web.loadUrl("https://foreign.example/")
        bridge(screen, "pay", "https://pay.example/p")
        assertNull(shadowOf(c.get()).nextStartedActivityForResult)
    }

    @Test fun payActivitySendsTheRefererAndReturnsTheOwnUrl() {
        val i = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java).putExtra("url", "https://pay.example/p")
            .putExtra("referer", "https://a.example/shop").putExtra("own", arrayOf("a.example")).putExtra("ua", "UA")
        val act = Robolectric.buildActivity(PayActivity::class.java, i).setup().get()
        val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://pay.example/p", shadowOf(web).lastLoadedUrl)
        assertEquals("https://a.example/shop", shadowOf(web).lastAdditionalHttpHeaders["Referer"])
        assertEquals("UA", web.settings.userAgentString)
        val client = shadowOf(web).webViewClient
        // bank.example is not own, so the WebView loads it itself and the call returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://bank.example/3ds")))
        // With activity checks on, nothing handles the bank scheme, so the intent URL's
        // browser_fallback_url loads in the same WebView.
        shadowOf(act.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, req("intent://x#Intent;scheme=bank;S.browser_fallback_url=https%3A%2F%2Fbank.example%2Fweb;end")))
        assertEquals("https://bank.example/web", shadowOf(web).lastLoadedUrl)
        // m.a.example counts as own under a.example; the full URL, query included, becomes the
        // return extra.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://m.a.example/done?x=1")))
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals("https://m.a.example/done?x=1", shadowOf(act).resultIntent.getStringExtra("return"))
    }

    /**
     * Back follows the WebView's history while there is any. After that the activity finishes and,
     * since no result was set, reports RESULT_CANCELED.
     */
    @Test fun backStepsBackThenFinishesWithoutAResult() {
        val i = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java).putExtra("url", "https://pay.example/p")
        val act = Robolectric.buildActivity(PayActivity::class.java, i).setup().get()
        val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)
    }
}
