package app.shell

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Line
import stubs.Resolver
import stubs.Screen
import stubs.network

/** A DoH resolver, a line that is down and one that is up, stopped after each test. */
abstract class WithLines {
    protected val resolver = Resolver()
    protected val dead = Line("127.0.0.2").apply { down() }
    protected val live = Line("127.0.0.3")
    @After fun stopLines() { resolver.stop(); live.down() }
}

/** Launches MainActivity with Net on [resolver] and, given [homes], a saved fresh config of them. */
fun launch(resolver: Resolver, vararg homes: String, online: Boolean = true, intent: Intent? = null,
           more: JSONObject.() -> Unit = {}): Pair<ActivityController<MainActivity>, Screen> {
    val ctx = RuntimeEnvironment.getApplication()
    Net.resolvers = listOf(resolver.url)
    network(ctx, online)
    if (homes.isNotEmpty()) ConfigStore(ctx).apply {
        save(JSONObject().put("v", 1).put("home", JSONArray(homes)).apply(more).toString())
        fetchedAt = System.currentTimeMillis()
    }
    val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return c to Screen(c.get())
}

fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Calls the page's `AppShell.[name]` as the WebView would. */
fun bridge(screen: Screen, name: String, vararg args: String): Any? {
    val b = shadowOf(screen.web).getJavascriptInterface("AppShell")
    return b.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray()).apply { isAccessible = true }.invoke(b, *args)
}
