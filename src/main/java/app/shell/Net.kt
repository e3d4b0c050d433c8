package app.shell

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Network helpers: the line race, remote config from DNS TXT records read over DNS-over-HTTPS
 * (JSON form), a resolver ping and the device's network check. Every request sends [ua].
 */
object Net {
    /** DoH resolvers answering `?name=&type=TXT` with application/dns-json, tried in order. */
    var resolvers = listOf("https://dns.google/resolve", "https://cloudflare-dns.com/dns-query")

    class Fetch(val reached: Boolean, val config: Pair<Long, String>?)

    private const val TIMEOUT_MS = 5_000
    private const val RACE_MS = 8_000L
    private var ua = ""
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setUserAgent(ua: String) { this.ua = ua }

    fun hasNetwork(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The first of [urls] whose probe answers below 400; the others are dropped. */
    suspend fun race(urls: List<String>, probe: String): String? {
        if (urls.isEmpty()) return null
        val won = CompletableDeferred<String?>()
        val jobs = urls.map { u -> io.launch { if (status(u.trimEnd('/') + probe) in 0 until 400) won.complete(u) } }
        io.launch { jobs.joinAll(); won.complete(null) }
        return try { withTimeoutOrNull(RACE_MS) { won.await() } } finally { jobs.forEach { it.cancel() } }
    }

    /** Reads every "txt:NAME" source; keeps the verified payload with the highest v above [v]. */
    suspend fun fetchConfigEx(sources: List<String>, v: Long): Fetch = withContext(Dispatchers.IO) {
        var reached = false
        var best: Pair<Long, String>? = null
        for (s in sources) {
            if (!s.startsWith("txt:")) continue
            val records = txt(s.removePrefix("txt:")) ?: continue
            reached = true
            for (blob in records) {
                val payload = ShellConfig.open(blob) ?: continue
                val pv = try { JSONObject(payload).getLong("v") } catch (_: Exception) { continue }
                if (pv > (best?.first ?: v)) best = pv to payload
            }
        }
        Fetch(reached, best)
    }

    suspend fun dohPing(): Boolean = withContext(Dispatchers.IO) { txt("example.com") != null }

    /** TXT records of [name] from the first resolver that answers, or null when none does. */
    private fun txt(name: String): List<String>? {
        for (r in resolvers) {
            val body = get("$r?name=${URLEncoder.encode(name, "UTF-8")}&type=TXT") ?: continue
            val answers = try { JSONObject(body).optJSONArray("Answer") } catch (_: Exception) { continue }
            return (0 until (answers?.length() ?: 0)).map { answers!!.getJSONObject(it) }
                .filter { it.optInt("type") == 16 }.map { join(it.optString("data")) }
        }
        return null
    }

    /** One record's quoted character-strings joined, as `"ab" "cd"` gives abcd. */
    private fun join(data: String): String {
        val parts = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(data).map { it.groupValues[1].replace(Regex("\\\\(.)"), "$1") }
        return if (data.startsWith("\"")) parts.joinToString("") else data
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS; instanceFollowRedirects = false
        if (ua.isNotEmpty()) setRequestProperty("User-Agent", ua)
    }

    private fun status(url: String): Int = try {
        val c = open(url)
        try { c.responseCode } finally { c.disconnect() }
    } catch (_: Exception) { -1 }

    private fun get(url: String): String? = try {
        val c = open(url)
        c.setRequestProperty("Accept", "application/dns-json")
        try { if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null } finally { c.disconnect() }
    } catch (_: Exception) { null }
}
