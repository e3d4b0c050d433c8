// Stand-in for the device's part when Robolectric hosts the app: it turns the paused main looper
// while the app's network work runs on real threads, reports the network as up or down, and reads
// what the screen shows. The start command and the tests share it.
package stubs

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.shell.SplashView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Turns the main looper (10 ms of its clock at a time, beside 10 ms of real time) until [done]. */
fun until(ms: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Gives the active network internet capability ([up]) or none. */
fun network(ctx: Context, up: Boolean) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

class Screen(activity: Activity) {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val web = views(root).filterIsInstance<WebView>().first()
    val splash = views(root).filterIsInstance<SplashView>().first()

    /** The texts that the splash shows now. */
    fun texts(): List<String> = views(splash, shown = true).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** Taps the shown view whose text is [text]. */
    fun tap(text: String) = views(splash, shown = true).filterIsInstance<TextView>().first { it.text == text }.performClick()

    val loaded: String? get() = shadowOf(web).lastLoadedUrl

    /** Plays the WebView's part: the page at [url] finished loading. */
    fun finish(url: String = loaded!!) = shadowOf(web).webViewClient.onPageFinished(web, url)

    /** [v] and the views under it; with [shown], only those that are visible on screen. */
    private fun views(v: View, shown: Boolean = false): List<View> = if (shown && v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), shown) } } ?: emptyList())
}
