/*
 * Exercises MainActivity's WebView work through its clients and the AppShell bridge: link routing,
 * login links, external opening, video fullscreen, the file chooser, back handling and language
 * texts. Most tests start on the live line and wait for a page. The shadow activity's started
 * intents show what was sent outside the WebView.
 */
package app.shell

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.FileChooserResult
import stubs.until

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileChooserResult::class])
class WebJobsTest : WithLines() {
    /**
     * L.lang is global, so it is reset after each test.
     */
    @After fun stop() { L.lang = L.system }

    private fun started(intent: Intent? = null, more: JSONObject.() -> Unit = {}) =
        launch(resolver, live.url, intent = intent, more = more).also { (_, s) -> until { s.loaded != null } }

    private fun link(u: String, scheme: String = "shell-video-huangguo-app", host: String = "sso") =
        Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://$host?u=" + URLEncoder.encode(u, "UTF-8")))

    @Test fun linksStayOpenOutsideOrGoToTheirApp() {
        val (c, screen) = started { put("bounce", "https://b.example/?u={u}") }
        val act = c.get()
        val client = shadowOf(screen.web).webViewClient
        fun go(url: String, main: Boolean = true) = client.shouldOverrideUrlLoading(screen.web, req(url, main))
        // Own pages and any sub-frame load in place and return false; a foreign main-frame page is
        // opened outside the WebView.
        assertFalse(go("${live.url}/x"))
        assertFalse(go("https://ads.example/", main = false))
        assertTrue(go("https://news.example/a"))
        // The foreign url goes through the bounce template, encoded into {u}.
        assertEquals("https://b.example/?u=" + URLEncoder.encode("https://news.example/a", "UTF-8"), shadowOf(act).nextStartedActivity.data.toString())
        assertTrue(go("weixin://dl/x"))
        assertEquals("weixin://dl/x", shadowOf(act).nextStartedActivity.data.toString())
        // From here on, intents that nothing resolves do not start. With only a browser for https
        // installed, the payment app's scheme shows an install toast instead.
        shadowOf(act.application).checkActivities(true)
        val browser = ComponentName("b", "b.Browser")
        shadowOf(act.packageManager).addActivityIfNotPresent(browser)
        shadowOf(act.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
        assertTrue(go("alipays://platformapi/x"))
        assertEquals("请先安装支付宝", ShadowToast.getTextOfLatestToast())
        // An intent URL whose app is missing opens its browser_fallback_url as a started activity.
        assertTrue(go("intent://x#Intent;scheme=shop;S.browser_fallback_url=https%3A%2F%2Ff.example%2F;end"))
        assertEquals("https://f.example/", shadowOf(act).nextStartedActivity.data.toString())
    }

    @Test fun loginLinkLoadsAtLaunchAndWhileRunning() {
        val login = "${live.url}/api/login.php?t=1"
        // A login link in the launch intent is the page loaded at start.
        assertEquals(login, started(link(login)).second.loaded)
    }

    @Test fun loginLinkWhileRunningIsCheckedThenLoaded() {
        val (c, screen) = started()
        screen.finish()
        until { screen.splash.visibility == View.GONE }
        // A link with the wrong scheme, wrong host, another path or a foreign host is ignored, and
        // the live page stays. The right link loads with its query.
        for (bad in listOf(link("${live.url}/api/login.php", scheme = "other"), link("${live.url}/api/login.php", host = "x"),
                link("${live.url}/api/other.php"), link("https://foreign.example/api/login.php"))) {
            c.newIntent(bad)
            assertEquals(live.url, screen.loaded)
        }
        c.newIntent(link("${live.url}/api/login.php?t=2"))
        assertEquals("${live.url}/api/login.php?t=2", screen.loaded)
    }

    @Test fun bridgeOpensOnlyHttpFromOwnPagesAndTellsInfo() {
        val (c, screen) = started()
        // openExternal starts only http(s) urls, and only while an own page is shown.
        bridge(screen, "openExternal", "javascript:alert(1)")
        assertNull(shadowOf(c.get()).nextStartedActivity)
        bridge(screen, "openExternal", "https://help.example/")
        assertEquals("https://help.example/", shadowOf(c.get()).nextStartedActivity.data.toString())
        screen.web.loadUrl("https://foreign.example/")
        bridge(screen, "openExternal", "https://help.example/")
        assertNull(shadowOf(c.get()).nextStartedActivity)
        // info returns JSON whose build is 5.
        assertEquals(5, JSONObject(bridge(screen, "info") as String).getInt("build"))
    }

    @Test fun videoGoesFullscreenTurnsToItsShapeAndBackClosesIt() {
        val (c, screen) = started()
        val act = c.get()
        val chrome = shadowOf(screen.web).webChromeClient
        var hidden = 0
        val cb = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(act)
        // The video view is placed in a visible container.
        chrome.onShowCustomView(video, cb)
        assertEquals(View.VISIBLE, (video.parent as View).visibility)
        // The page answers a JavaScript query with WxH. 1920x1080 is wider than tall and gives
        // sensor landscape; 720x1280 gives portrait.
        shadowOf(screen.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"1920x1080\"")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)
        shadowOf(screen.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"720x1280\"")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        var refused = false
        // A second video while one is shown is refused by calling its callback at once.
        chrome.onShowCustomView(View(act)) { refused = true }
        assertTrue(refused)
        // Back closes the video: the view is removed, the first callback runs once and the
        // orientation returns to unspecified.
        act.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.requestedOrientation)
    }

    @Test fun fileChooserAnswersThePickOrNull() {
        val (c, screen) = started()
        val act = c.get()
        val got = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(screen.web).webChromeClient
        // The chooser returns true and starts the params' intent. An OK result hands back its data
        // as a one-item array, and a cancel hands back null.
        assertTrue(chrome.onShowFileChooser(screen.web, ValueCallback { got += it }, params))
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://p/1")))
        chrome.onShowFileChooser(screen.web, ValueCallback { got += it }, params)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("content://p/1"), got[0]!!.map { it.toString() })
        assertNull(got[1])
    }

    @Test fun backGoesThroughHistoryThenToTheBackground() {
        val (c, screen) = started()
        val act = c.get()
        screen.finish()
        until { screen.splash.visibility == View.GONE }
        shadowOf(screen.web).setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        // Back goes through the WebView's history while there is any; with none left, the task
        // moves to the background.
        assertEquals(1, shadowOf(screen.web).goBackInvocations)
        assertFalse(shadowOf(act).isTaskMovedToBack)
        shadowOf(screen.web).setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test fun textsFollowTheLanguageAndPickFallsBack() {
        L.lang = L.Lang.KR
        assertEquals("다시 시도", L.retry)
        // pick takes entries in the order cn, tw, en, kr, es. For KR the empty kr entry falls back
        // to en. For TW the empty tw entry falls back to cn rather than en. For ES, with es and en
        // both empty, cn is used.
        assertEquals("en", L.pick("cn", "tw", "en", "", "es"))
        L.lang = L.Lang.TW
        assertEquals("cn", L.pick("cn", "", "en", "kr", "es"))
        L.lang = L.Lang.ES
        assertEquals("cn", L.pick("cn", "tw", "", "kr", ""))
    }
}
