/*
 * Hosts a full-screen WebView that loads the site from whichever home URL answers first, and
 * switches to another line when an own page fails to load in the main frame. Startup takes one of
 * two paths depending on whether a splash view is present. startSplash races the stored and
 * configured homes, fetches the remote config when none answer, and turns failures into
 * no-network, blocked or unstable screens. start instead drives a plain loading and offline
 * overlay. Config fetches are serialized through fetchLock, and pageReady ties the WebView
 * callbacks to revealWhenReady, so the splash is dismissed only once an own page shows or the wait
 * times out.
 */
package app.shell

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import java.net.URLEncoder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var store: ConfigStore
    private lateinit var config: ShellConfig
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var fullscreen: FrameLayout
    private lateinit var loading: LinearLayout
    private lateinit var loadingText: TextView
    private lateinit var offline: LinearLayout
    /**
     * Non-null only while the WebView is in full-screen video; customCallback must be answered
     * when that view is removed.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending file-chooser callback; each one is answered exactly once, with a result or null,
     * then cleared.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var installer: ApkInstaller? = null
    private lateinit var ua: String

    /**
     * Set while a recovery coroutine runs, so a second main-frame error during it starts no
     * parallel switch.
     */
    private var recovering = false
    /**
     * Start times of recent recoveries; entries older than 30 s are dropped before the count of
     * three is checked.
     */
    private val recoverTimes = mutableListOf<Long>()
    /**
     * Serializes refreshConfig and fetchNow so two fetches never replace config or the saved text
     * at the same time.
     */
    private val fetchLock = Mutex()

    private var splash: SplashView? = null
    /**
     * Background config fetch started by maybeRefreshInBackground; startSplash joins it before
     * fetching itself.
     */
    private var bgFetch: Job? = null
    private var startJob: Job? = null
    /**
     * Loop that calls start again after a no-network or blocked screen; it is cancelled whenever a
     * new one begins or startSplash runs.
     */
    private var pollJob: Job? = null
    /**
     * Result of the last fetchNow reachability check: null means not yet checked, which makes
     * diagnoseAndShow run a fetch first.
     */
    private var dohOk: Boolean? = null

    /**
     * Completed with true when an own page commits, finishes or reaches 100 %, and with false on
     * an own main-frame error; awaited by revealWhenReady.
     */
    private var pageReady: CompletableDeferred<Boolean>? = null
    /**
     * Set once a config source is reached this run, which stops further background refreshes until
     * the activity is recreated.
     */
    private var fetchedThisRun = false
    /**
     * Set when fetchNow saves a new config, so revealWhenReady checks for an update after the
     * splash is gone.
     */
    private var updatedThisRun = false
    private var forceUpdate: ApkInfo? = null
    private var updateDialog: AlertDialog? = null
    /**
     * Login URL from an app link, loaded instead of the home page by the next splash load and then
     * cleared.
     */
    private var pendingLogin: String? = null

    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    private val payResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val url = r.data?.getStringExtra("return")
        // The result code is not checked, so a cancelled payment also reloads the current page
        // unless a return URL came back.
        if (url != null) web.loadUrl(url) else web.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Config and the stored language prefix are loaded before buildViews, because the offline
        // panel reads config.fallback while it is built.
        store = ConfigStore(this)
        config = store.load()
        langOf(store.langPrefix)?.let { L.lang = it }
        // The user agent is set up before the installer and the WebView, since both receive it.
        ua = Links.userAgent(this)
        Net.setUserAgent(ua)
        installer = ApkInstaller(this, ua)

        buildViews()
        // Read before start so that the first splash load can open the login URL instead of the
        // home page.
        pendingLogin = appLinkUrl(intent)
        start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only login links accepted by appLinkUrl are acted on; any other intent is ignored.
        val url = appLinkUrl(intent) ?: return
        // A page that is already showing behind a dismissed splash is navigated at once; otherwise
        // the URL waits in pendingLogin for startSplash.
        if (splash?.visibility != View.VISIBLE && web.url != null) web.loadUrl(url)
        else pendingLogin = url
    }

    private fun appLinkUrl(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // Only the app's custom scheme with host sso is accepted, compared case-insensitively on
        // the scheme.
        if (!data.scheme.equals("shell-video-huangguo-app", true) || data.host != "sso") return null
        val u = data.getQueryParameter("u") ?: return null
        val uri = Uri.parse(u)
        // The wrapped URL must be https, on an own host and on exactly /api/login.php; an http URL
        // or any other path gives null.
        return if (uri.scheme == "https" && config.isOwn(uri.host) && uri.path == "/api/login.php")
            uri.toString() else null
    }

    private fun buildViews() {
        val bg = Color.parseColor("#16130F")
        // The status and navigation bar icons are made light or dark to contrast with the
        // background's luminance.
        val dark = ColorUtils.calculateLuminance(bg) < 0.5
        val fg = Color.parseColor(if (dark) "#F2EAD9" else "#222222")

        // Edge-to-edge drawing; the listener below pads root by the system-bar and keyboard insets
        // and consumes them, so children do not pad again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark

        root = FrameLayout(this).apply { setBackgroundColor(bg) }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            val m = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(m.left, m.top, m.right, m.bottom)
            WindowInsetsCompat.CONSUMED
        }

        WebView.setWebContentsDebuggingEnabled(false)
        web = WebView(this).apply { setBackgroundColor(bg) }
        Links.setup(web, ua)
        web.addJavascriptInterface(Bridge(), "AppShell")
        web.webViewClient = Client()
        web.webChromeClient = Chrome()
        // APKs served from own hosts go to the in-app installer; every other download goes to
        // Links.download.
        web.setDownloadListener { u, _, cd, mime, _ ->
            val i = installer
            if (i != null && i.isApk(u, mime) && config.isOwn(Uri.parse(u).host)) i.start(u)
            else Links.download(this, u, ua, cd, mime)
        }
        // Children stack in the order they are added: WebView, full-screen video, loading,
        // offline, and the splash on top.
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        fullscreen = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
        root.addView(fullscreen, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        loadingText = TextView(this).apply {
            setTextColor(fg); textSize = 14f; setPadding(0, 24, 0, 0)
        }
        loading = column(bg).apply {
            visibility = View.GONE
            addView(ProgressBar(this@MainActivity))
            addView(loadingText)
        }
        root.addView(loading, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        offline = column(bg).apply {
            visibility = View.GONE
            val mail = "new@support.example"
            addView(TextView(this@MainActivity).apply {
                text = "暂时连不上\n请检查网络后重试"; gravity = Gravity.CENTER; setTextColor(fg); textSize = 16f
                // The bottom gap shrinks when the mail hint and address are added below this text.
                setPadding(0, 0, 0, if (mail.isEmpty()) 48 else 24)
            })
            if (mail.isNotEmpty()) {
                addView(hintView(this@MainActivity, fg, "如果网络正常仍打不开，发一封邮件到"))
                addView(TextView(this@MainActivity).apply {
                    text = mail; gravity = Gravity.CENTER; setTextColor(fg); textSize = 17f
                    paint.isUnderlineText = true; paint.isFakeBoldText = true
                    setPadding(48, 16, 48, 16)
                    setOnClickListener {
                        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("email", mail))
                        // Below API 33 a toast confirms the copy; newer Android shows its own
                        // clipboard confirmation.
                        if (Build.VERSION.SDK_INT < 33) Toast.makeText(this@MainActivity, "邮箱已复制", Toast.LENGTH_SHORT).show()
                    }
                })
                addView(hintView(this@MainActivity, fg, "内容随意，会自动回复最新网址\n没收到请看看垃圾箱（点上面的邮箱可复制）").apply {
                    setPadding(48, 0, 48, 48)
                })
            }
            addView(Button(this@MainActivity).apply { text = "重试"; setOnClickListener { start() } })
            // The publish-page button exists only when the config names a fallback URL; the button
            // opens it outside the app.
            if (config.fallback.isNotEmpty()) addView(Button(this@MainActivity).apply {
                text = "获取最新网址"
                setOnClickListener { Links.openExternal(this@MainActivity, config.fallback) }
            })
        }
        root.addView(offline, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        splash = SplashView(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first closes full-screen video; on the splash it leaves the task; otherwise
                // it steps back in WebView history, or leaves the task when there is none.
                when {
                    customView != null -> hideCustomView()
                    splash?.visibility == View.VISIBLE -> moveTaskToBack(true)
                    web.visibility == View.VISIBLE && web.canGoBack() -> web.goBack()
                    else -> moveTaskToBack(true)
                }
            }
        })
    }

    private fun hintView(ctx: Context, fg: Int, text: String) = TextView(ctx).apply {
        this.text = text; gravity = Gravity.CENTER
        // The hint text uses the foreground colour at alpha 179 of 255, about 70 %.
        setTextColor(ColorUtils.setAlphaComponent(fg, 179)); textSize = 14f
        setPadding(48, 0, 48, 0)
    }

    private fun column(bg: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(bg)
        // Clickable so touches on the overlay do not fall through to the WebView below.
        isClickable = true; layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }

    private fun showLoading(msg: String) {
        // With a splash present the message goes to the splash only, and the overlay stays hidden.
        splash?.let { it.progress(msg); return }
        loadingText.text = msg
        loading.visibility = View.VISIBLE
        offline.visibility = View.GONE
    }

    private fun showOffline() {
        // With a splash, the offline state is replaced by the diagnosis in diagnoseAndShow.
        splash?.let { lifecycleScope.launch { diagnoseAndShow() }; return }
        loading.visibility = View.GONE
        offline.visibility = View.VISIBLE
    }

    private fun showWeb() {
        if (splash == null) {
            loading.visibility = View.GONE
            offline.visibility = View.GONE
            return
        }
        // With a splash, it is dismissed only when the load reports ready or the wait times out.
        lifecycleScope.launch { revealWhenReady(SystemClock.elapsedRealtime()) }
    }

    private fun start() {
        // The splash path has its own flow; this one runs only without a splash and never twice at
        // once.
        if (splash != null) return startSplash()
        if (startJob?.isActive == true) return
        startJob = lifecycleScope.launch {
            showLoading("正在连接…")
            val own0 = config.own.firstOrNull()
            // The preferred home is the first one whose lowercased host equals the first own host.
            val ownHome = config.home.firstOrNull { Uri.parse(it).host?.lowercase() == own0 }
            val cached = store.lastHome
            // A stale config is refreshed in parallel while the first race runs.
            val pending = if (store.stale()) async { refreshEarly() } else null

            val early = listOfNotNull(ownHome, cached).distinct()
            var winner = Net.race(early, config.probe)
            if (winner == null) {
                // When the early race fails, the parallel refresh is awaited and, if it brought a
                // new config, the update check runs before the remaining homes are raced.
                if (pending?.await() == true) checkUpdate()
                winner = Net.race(config.home.filter { it !in early }, config.probe)
            }
            // A fresh fetch happens here only when no parallel refresh was started, so a failed
            // refresh is not repeated.
            if (winner == null && pending == null) {
                showLoading("正在获取可用线路…")
                if (refreshConfig()) {
                    winner = Net.race(config.home, config.probe)
                    checkUpdate()
                }
            }
            if (winner == null) { showOffline(); return@launch }
            store.lastHome = winner
            web.loadUrl(winner)
            showWeb()
        }
    }

    internal suspend fun refreshConfig(): Boolean = fetchLock.withLock {
        val fetch = Net.fetchConfigEx(config.sources, config.v)
        // fetchedAt is updated whenever a source answered, even if its content is unusable.
        if (fetch.reached) store.fetchedAt = System.currentTimeMillis()
        val text = fetch.config?.second ?: return@withLock false
        val parsed = try { ShellConfig.parse(text) } catch (_: Exception) { return@withLock false }
        // A config without homes is rejected, which keeps the current one in place.
        if (parsed.home.isEmpty()) return@withLock false
        // Own hosts from the old config are kept, as in fetchNow, so a page already open on an
        // older host stays treated as own.
        config = parsed.copy(own = (parsed.own + config.own).distinct())
        store.save(text)
        true
    }

    private fun recover(failedUrl: String) {
        // Recovery is skipped while another runs, and the offline state is shown after three
        // recoveries within 30 s. Example: failures at 0, 10 and 20 s recover, a fourth at 25 s
        // goes offline, and one at 35 s recovers, since the 0 s entry has been dropped.
        if (recovering) return
        val now = System.currentTimeMillis()
        recoverTimes.removeAll { now - it > 30_000 }
        if (recoverTimes.size >= 3) { showOffline(); return }
        // Only the first recovery in a window keeps the failed page's path on the new root; later
        // ones load the home page.
        val keepPath = recoverTimes.isEmpty()
        recoverTimes.add(now)
        recovering = true

        lifecycleScope.launch {
            // The failed root is taken before fetching, since the fetch may replace config.
            val failedRoot = config.rootOf(Uri.parse(failedUrl).host)
            showLoading(if (splash != null) L.switching else "线路不通，正在切换…")
            val fetched = if (splash != null) fetchNow() else refreshConfig()
            // Homes on a different root are raced first; the first home on the failed root is
            // tried only when none of them answer.
            val others = config.home.filter { config.rootOf(Uri.parse(it).host) != failedRoot }
            var next = Net.race(others, config.probe)
            if (next == null) {
                next = Net.race(listOfNotNull(config.home.firstOrNull { config.rootOf(Uri.parse(it).host) == failedRoot }), config.probe)
            }
            recovering = false
            if (next == null) { showOffline(); return@launch }
            store.lastHome = next
            val nextRoot = config.rootOf(Uri.parse(next).host) ?: Uri.parse(next).host!!
            // A fresh pageReady makes the reveal wait for this load rather than for the one that
            // already failed.
            if (splash != null) { splash?.progress(L.loading, 0); pageReady = CompletableDeferred() }
            val mapped = if (keepPath) Links.mapRoot(config, failedUrl, nextRoot) else null
            web.loadUrl(mapped ?: langUrl(next))
            showWeb()
            // The update check runs only when this recovery's fetch produced a new config.
            if (fetched) checkUpdate()
        }
    }

    // Language code to subdomain prefix, from "code:prefix" entries.
    private val langMap: Map<String, String> by lazy {
        "".split(',').mapNotNull { e ->
            val i = e.indexOf(':')
            if (i <= 0) null else e.substring(0, i).trim() to e.substring(i + 1).trim().lowercase()
        }.toMap()
    }

    /**
     * Falls back to the en entry, then to an empty prefix, meaning the bare root.
     */
    private fun prefixOf(lang: L.Lang) = langMap[lang.code] ?: langMap["en"] ?: ""

    private fun langOf(prefix: String?): L.Lang? {
        if (prefix == null || langMap.isEmpty()) return null
        // Reverse lookup from prefix to code; when two codes share a prefix, the first entry wins.
        val code = langMap.entries.firstOrNull { it.value == prefix }?.key ?: return null
        return L.Lang.values().firstOrNull { it.code == code }
    }

    private fun langUrl(home: String): String {
        if (langMap.isEmpty()) return home
        val prefix = store.langPrefix ?: prefixOf(L.system)
        if (prefix.isEmpty()) return home
        val uri = Uri.parse(home)
        val host = (uri.host ?: return home).lowercase()
        val root = config.rootOf(host) ?: host
        return uri.scheme + "://" + prefix + "." + root
    }

    private fun rememberLang(url: String) {
        if (langMap.isEmpty()) return
        val host = (Uri.parse(url).host ?: return).lowercase()
        val root = config.rootOf(host) ?: return
        // The prefix is the host without its root; a host equal to the root gives an empty prefix,
        // which is stored only if the map lists it.
        val prefix = if (host == root) "" else host.removeSuffix(".$root")
        if (prefix !in langMap.values) return
        // A prefix equal to the system language's default is stored as null, so a later system
        // language change is followed.
        store.langPrefix = if (prefix == prefixOf(L.system)) null else prefix
    }

    private fun startSplash() {
        if (startJob?.isActive == true) return
        // A poll loop from an earlier error screen is cancelled so it cannot start a second run.
        pollJob?.cancel()
        startJob = lifecycleScope.launch {
            val t0 = SystemClock.elapsedRealtime()
            splash?.progress(L.connecting)
            // Without any network the no-network screen shows at once and no race is attempted.
            if (!Net.hasNetwork(this@MainActivity)) { showNoNetwork(); return@launch }

            maybeRefreshInBackground()

            // The last working home is raced first, ahead of the configured homes, without
            // duplicates.
            val candidates = (listOfNotNull(store.lastHome) + config.home).distinct()
            var winner = Net.race(candidates, config.probe)
            if (winner == null) {
                splash?.progress(L.fetchingLines)
                bgFetch?.join()
                // The background fetch is awaited first, and a direct fetch happens only if no
                // source was reached this run; after that only homes not yet tried are raced.
                if (!fetchedThisRun) fetchNow()
                val fresh = config.home.filter { it !in candidates }
                if (fresh.isNotEmpty()) winner = Net.race(fresh, config.probe)
            }
            if (winner == null) { diagnoseAndShow(); return@launch }

            store.lastHome = winner
            splash?.progress(L.loading, 0)
            pageReady = CompletableDeferred()
            web.loadUrl(pendingLogin ?: langUrl(winner))
            // The login URL is used once; later reloads go back to the home page.
            pendingLogin = null
            revealWhenReady(t0)
        }
    }

    private suspend fun revealWhenReady(t0: Long) {
        // Waits up to 15 s; a timeout yields null and still reveals the page, while false (a
        // failed load) leaves the splash for recover to handle.
        val ready = withTimeoutOrNull(15_000) { pageReady?.await() }
        if (ready == false) return
        // The splash stays for at least 800 ms from t0; a page ready after 300 ms waits another
        // 500 ms.
        val wait = 800 - (SystemClock.elapsedRealtime() - t0)
        if (wait > 0) delay(wait)
        splash?.dismiss()
        if (updatedThisRun) checkUpdate()
    }

    private fun maybeRefreshInBackground() {
        if (bgFetch?.isActive == true || fetchedThisRun) return
        val age = System.currentTimeMillis() - store.fetchedAt
        // A fetch within the last 6 hours (21,600,000 ms) is skipped; a negative age, from a clock
        // set back, counts as stale.
        if (age in 0L until 21_600_000L) return
        bgFetch = lifecycleScope.launch { fetchNow() }
    }

    private suspend fun fetchNow(): Boolean = fetchLock.withLock {
        val fetch = Net.fetchConfigEx(config.sources, config.v)
        // With no configured sources, reachability falls back to the DoH ping alone.
        val alive = fetch.reached || (config.sources.isEmpty() && Net.dohPing())
        dohOk = alive
        if (!alive) return@withLock false
        fetchedThisRun = true
        store.fetchedAt = System.currentTimeMillis()
        val text = fetch.config?.second ?: return@withLock false
        val next = try { ShellConfig.parse(text) } catch (_: Exception) { return@withLock false }
        if (next.home.isEmpty()) return@withLock false
        store.save(text)
        // Own hosts from the previous config are kept, so a page already open on an older host
        // still counts as own.
        config = next.copy(own = (next.own + config.own).distinct())
        updatedThisRun = true
        true
    }

    private suspend fun diagnoseAndShow() {
        if (!Net.hasNetwork(this)) { showNoNetwork(); return }
        // An unknown reachability is resolved by fetching now, which sets dohOk.
        if (dohOk == null) { splash?.progress(L.checkingNetwork); fetchNow() }
        // If config sources or DoH are reachable, the site is shown as blocked; otherwise the
        // network is shown as unstable.
        if (dohOk == true) showBlocked() else showUnstable()
    }

    private fun showNoNetwork() {
        splash?.error(L.noNetTitle, L.noNetMsg, null, listOf(SplashView.Action(L.retry, true) { start() }))
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // Checks every 2 s and restarts as soon as any network appears.
            while (!Net.hasNetwork(this@MainActivity)) delay(2000)
            start()
        }
    }

    private fun showUnstable() {
        splash?.error(L.unstableTitle, L.unstableMsg, null,
            listOf(SplashView.Action(L.retry, true) { dohOk = null; start() }))
    }

    private fun showBlocked() {
        val s = splash ?: return
        val mail = "new@support.example"
        val extra = if (mail.isEmpty()) null else s.mailHint(mail) { copyText(mail) }
        val actions = buildList {
            add(SplashView.Action(L.retry, true) { start() })
            if (config.fallback.isNotEmpty())
                add(SplashView.Action(L.openPublishPage, false) { Links.openExternal(this@MainActivity, config.fallback) })
        }
        s.error(L.blockedTitle, L.blockedMsg, extra, actions)
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // Fetches every 3 minutes and restarts only once a usable new config has been saved.
            while (true) { delay(180_000); if (fetchNow()) break }
            start()
        }
    }

    private fun copyText(t: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("email", t))
        if (Build.VERSION.SDK_INT < 33) Toast.makeText(this, L.copied, Toast.LENGTH_SHORT).show()
    }

    private fun checkUpdate() {
        val u = config.apk ?: return
        // Only versions with a code above 5, the build value reported by info(), prompt.
        if (u.code <= 5) return
        // A forced update is kept so onResume can show it again.
        if (u.force) forceUpdate = u
        // A prompt that is still showing is not shown a second time.
        if (updateDialog?.isShowing == true) return
        val alert = AlertDialog.Builder(this)
            .setTitle("发现新版本 ${u.name}")
            .setMessage(u.notes.ifEmpty { "建议更新到最新版本" })
            .setCancelable(!u.force)
            .setPositiveButton("去下载") { _, _ ->
                val root = (store.lastHome ?: config.home.firstOrNull() ?: "")
                val target = if (u.url.startsWith("/")) root + u.url else u.url
                Links.openExternal(this, target)
            }
        // A forced update has no dismiss button and cannot be cancelled.
        if (!u.force) alert.setNegativeButton("以后再说", null)
        updateDialog = alert.show()
    }

    // Hosts, optionally with a path prefix, that stay inside the WebView.
    private val passThrough: List<Pair<String, String>> by lazy {
        "".split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.map { e ->
            val i = e.indexOf('/')
            // An entry without a slash covers the whole host; otherwise it splits at the first
            // slash, so pay.x.com/checkout gives host pay.x.com and path prefix /checkout.
            if (i < 0) e to "/" else e.substring(0, i) to e.substring(i)
        }
    }

    private fun isPassThrough(u: Uri?): Boolean {
        if (u == null) return false
        val host = (u.host ?: return false).lowercase()
        val path = u.path ?: "/"
        // Matches the host or any subdomain of it, and requires the path to start with the entry's
        // prefix.
        return passThrough.any { (h, p) -> (host == h || host.endsWith(".$h")) && path.startsWith(p) }
    }

    private fun bounced(url: String): String {
        val tpl = config.bounce
        // Links stay unwrapped when no template is set or when they are not http or https.
        if (tpl.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) return url
        // A link already on the bounce host is left as is, so it is never wrapped twice.
        if (Uri.parse(url).host.equals(Uri.parse(tpl.replace("{u}", "")).host, true)) return url
        return tpl.replace("{u}", URLEncoder.encode(url, "UTF-8"))
    }

    private fun leavePassThrough() {
        // Runs only when the current page is a pass-through page; it steps back off it, or loads
        // the last home when there is no history.
        if (!isPassThrough(Uri.parse(web.url ?: ""))) return
        web.post {
            when {
                web.canGoBack() -> web.goBack()
                store.lastHome != null -> web.loadUrl(store.lastHome!!)
            }
        }
    }

    private fun fitVideoOrientation() {
        // The script reports the size of the full-screen video, or else of the first video on the
        // page, as WxH, or an empty string when none is known.
        web.evaluateJavascript(
            "(function(){var e=document.fullscreenElement||document.webkitFullscreenElement;" +
            "var v=e&&(e.tagName==='VIDEO'?e:e.querySelector('video'));if(!v)v=document.querySelector('video');" +
            "return v&&v.videoWidth?v.videoWidth+'x'+v.videoHeight:'';})()"
        ) { raw ->
            if (customView == null) return@evaluateJavascript
            // The regex searches the raw result, so the quotes added by evaluateJavascript do not
            // matter; no match or width ≥ height gives landscape, while 1080x1920 gives portrait.
            val wh = Regex("""(\d+)x(\d+)""").find(raw ?: "")
            requestedOrientation = when {
                wh == null -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                wh.groupValues[1].toInt() >= wh.groupValues[2].toInt() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    private fun hideCustomView() {
        val v = customView ?: return
        // Undoes the video's orientation lock, removes the view, answers the WebView callback, and
        // brings the system bars back.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        fullscreen.removeView(v)
        fullscreen.visibility = View.GONE
        customView = null
        customCallback?.onCustomViewHidden(); customCallback = null
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * True only while the WebView shows a page on an own host; the bridge checks this at each
     * call.
     */
    private fun trusted() = config.isOwn(Uri.parse(web.url ?: "").host)

    override fun onResume() {
        super.onResume()
        web.onResume()
        installer?.onResume()
        // Re-shows a pending forced update, unless it is still showing, each time the activity
        // returns to the foreground.
        if ((forceUpdate?.code ?: 0) > 5) checkUpdate()
    }

    override fun onPause() {
        web.onPause()
        // Cookies are written to storage before the app may be stopped, so the session survives a
        // process kill.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            // Subframe navigations are never intercepted.
            if (!req.isForMainFrame) return false
            val url = req.url.toString()
            when (req.url.scheme?.lowercase()) {
                "http", "https" -> {
                    // Own and pass-through hosts stay in the WebView; other web links open
                    // outside, through the bounce template, and the WebView leaves any
                    // pass-through page.
                    if (config.isOwn(req.url.host) || isPassThrough(req.url)) return false
                    Links.openExternal(this@MainActivity, bounced(url))
                    leavePassThrough()
                }
                else -> Links.openScheme(this@MainActivity, url)?.let { Links.openExternal(this@MainActivity, it) }
            }
            // Every intercepted main-frame navigation is cancelled in the WebView.
            return true
        }

        override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
            // A pass-through page that fails opens outside instead, and the WebView steps back.
            if (req.isForMainFrame && isPassThrough(req.url)) {
                Links.openExternal(this@MainActivity, req.url.toString())
                web.post { if (web.canGoBack()) web.goBack() }
                return
            }
            // Only main-frame errors on own hosts trigger recovery; subresource and foreign errors
            // are ignored.
            if (req.isForMainFrame && config.isOwn(req.url.host)) {
                pageReady?.complete(false)
                recover(req.url.toString())
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            if (config.isOwn(Uri.parse(url).host)) {
                pageReady?.complete(true)
                // The language of the page that became visible is remembered for later loads.
                rememberLang(url)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (config.isOwn(Uri.parse(url).host)) pageReady?.complete(true)
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val s = splash ?: return
            // Progress is forwarded only while the splash is visible and a load is awaited.
            if (s.visibility != View.VISIBLE || pageReady == null) return
            s.setProgress(newProgress)
            if (newProgress >= 100 && config.isOwn(Uri.parse(view.url ?: "").host)) pageReady?.complete(true)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second full-screen request while one is showing is refused at once.
            if (customView != null) { callback.onCustomViewHidden(); return }
            customView = view; customCallback = callback
            fitVideoOrientation()
            fullscreen.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            fullscreen.visibility = View.VISIBLE
            WindowInsetsControllerCompat(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        override fun onHideCustomView() = hideCustomView()

        override fun onShowFileChooser(webView: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // Any earlier pending chooser is answered with null before the new one is kept.
            fileCallback?.onReceiveValue(null)
            fileCallback = cb
            return try {
                pickFile.launch(params.createIntent())
                true
            } catch (_: Exception) { fileCallback = null; false }
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun pay(url: String) = runOnUiThread {
            if (!trusted()) return@runOnUiThread
            if (!url.startsWith("http")) return@runOnUiThread
            // The payment page receives the current page as referer, the own hosts and the user
            // agent; payResult handles its return.
            payResult.launch(
                Intent(this@MainActivity, PayActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("referer", web.url)
                    .putExtra("own", config.own.toTypedArray())
                    .putExtra("ua", ua)
            )
        }

        @JavascriptInterface
        fun openExternal(url: String) = runOnUiThread {
            if (trusted() && url.startsWith("http")) Links.openExternal(this@MainActivity, url)
        }

        @JavascriptInterface
        fun info(): String = JSONObject()
            .put("app", "HuangguoApp")
            .put("version", "1.0.4")
            .put("build", 5)
            .put("channel", "official")
            .put("platform", "android")
            .toString()
    }
}
