// Stand-in for the site's lines: one small HTTPS server a line, each on a loopback address of its
// own, answering every path (the probe among them) while it is up. Its certificate
// (stubs/lines.p12, self-signed for 127.0.0.1-9) is trusted only by runs and tests, through the
// JVM's javax.net.ssl.trustStore setting.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** An HTTPS server on [address] with the stand-in certificate, answering through [handle]. */
fun httpsServer(address: String, handle: (HttpExchange) -> Unit): HttpsServer {
    val pass = "stubpass".toCharArray()
    val store = File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/lines.p12")
    val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
    val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress(address, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }
}

fun HttpExchange.reply(status: Int, body: String, type: String = "text/plain") {
    val b = body.toByteArray()
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, b.size.toLong())
    responseBody.write(b)
}

class Line(address: String) {
    private val server = httpsServer(address) { it.reply(200, "User-agent: *\n") }
    val url = "https://$address:${server.address.port}"

    /** Takes the line down: its address then refuses connections. */
    fun down() = server.stop(0)
}
