// Stand-in for a DNS-over-HTTPS resolver: answers GET ?name=NAME&type=TXT in the JSON form
// (application/dns-json) from the TXT records it is given, each record split into quoted
// character-strings of at most 255 bytes as DNS carries them; a name without records is NXDOMAIN.
package stubs

import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Resolver(address: String = "127.0.0.1") {
    val records = ConcurrentHashMap<String, List<String>>()
    private val server = httpsServer(address) { ex ->
        val q = (ex.requestURI.rawQuery ?: "").split('&').associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val name = q["name"].orEmpty().trimEnd('.').lowercase()
        val found = records[name]
        val answer = JSONArray()
        if (q["type"].equals("TXT", true)) found?.forEach { r ->
            answer.put(JSONObject().put("name", "$name.").put("type", 16).put("TTL", 60)
                .put("data", r.chunked(255).joinToString(" ") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }))
        }
        val body = JSONObject().put("Status", if (found == null) 3 else 0).put("Answer", answer)
        ex.reply(200, body.toString(), "application/dns-json")
    }
    val url = "https://$address:${server.address.port}/resolve"

    fun stop() = server.stop(0)
}
