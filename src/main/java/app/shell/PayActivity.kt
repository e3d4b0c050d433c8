package app.shell

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * Payment screen started by the JS bridge's pay(): shows the payment page (sent with the asking
 * page as Referer) and, once the flow navigates back to an own host, finishes with that URL as
 * "return" for MainActivity to load.
 */
class PayActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var config: ShellConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only isOwn is read: the own hosts MainActivity hands over, under ShellConfig's rule.
        config = ShellConfig.builtin().copy(own = intent.getStringArrayExtra("own")?.toList() ?: emptyList())
        web = WebView(this)
        Links.setup(web, intent.getStringExtra("ua") ?: Links.userAgent(this))
        web.webViewClient = Client()
        setContentView(web)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })

        val url = intent.getStringExtra("url") ?: return finish()
        val referer = intent.getStringExtra("referer")
        web.loadUrl(url, if (referer != null) mapOf("Referer" to referer) else emptyMap())
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            if (!req.isForMainFrame) return false
            val url = req.url.toString()
            when (req.url.scheme?.lowercase()) {
                "http", "https" -> {
                    if (!config.isOwn(req.url.host)) return false
                    setResult(RESULT_OK, Intent().putExtra("return", url))
                    finish()
                }
                else -> Links.openScheme(this@PayActivity, url)?.let { web.loadUrl(it) }
            }
            return true
        }
    }
}
