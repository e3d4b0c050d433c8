/*
 * Connects the WebView shell to the rest of the system by handing URLs to outside apps, rewriting
 * hosts onto a new root domain, building the User-Agent and configuring a WebView. openScheme can
 * return a fallback URL that the caller is expected to load itself. download needs the same UA
 * string that was produced by userAgent and applied by setup, so the download request identifies
 * itself like the page did. Failures inside these helpers either show a toast or fall back to the
 * system browser.
 */
package app.shell

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

/**
 * 系统级链接助手：
 *  - openExternal：用系统浏览器打开链接
 *  - openScheme：处理 intent: / alipays:// / weixin:// 等第三方 scheme
 *  - mapRoot：把属于已知根域名的链接映射到新的根域名
 *  - userAgent：拼装 WebView User-Agent
 *  - setup：WebView 设置
 *  - download：DownloadManager 方案下载（走系统通知栏）
 */
object Links {

    /** 让系统浏览器接管链接 */
    fun openExternal(ctx: Context, url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            ctx.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // The toast text is fixed Chinese here and is not taken from L.
            Toast.makeText(ctx, "没有可用的浏览器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理第三方 scheme。
     * @return 兜底 url（如 intent: 的 browser_fallback_url）供 WebView 转去加载；否则 null
     */
    fun openScheme(ctx: Context, url: String): String? {
        // A URL that cannot be parsed returns null without launching anything or showing a toast.
        val i = try {
            if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
        } catch (e: Exception) {
            return null
        }
        i.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector means the system resolves the intent by action, data and
        // the browsable category, and never uses a component named inside an intent: URL.
        i.component = null
        i.selector = null
        return try {
            ctx.startActivity(i)
            null
        } catch (e: ActivityNotFoundException) {
            // Only intent: URLs can carry this extra, so for plain schemes fallback is null and
            // the user sees a toast instead.
            val fallback = i.getStringExtra("browser_fallback_url")
            if (fallback == null) {
                val tip = when {
                    url.startsWith("weixin:") -> "请先安装微信"
                    // The prefix "alipay" also matches "alipays:" URLs.
                    url.startsWith("alipay") -> "请先安装支付宝"
                    else -> "无法打开该链接"
                }
                Toast.makeText(ctx, tip, Toast.LENGTH_SHORT).show()
            }
            fallback
        }
    }

    /**
     * 把主机属于已知根域名的链接换到目标根域名，保留子域前缀。
     * @param newRoot 目标根域名
     */
    fun mapRoot(cfg: ShellConfig, url: String, newRoot: String): String? {
        val uri = Uri.parse(url)
        val host = uri.host ?: return null
        // If the config does not recognise the host's root, the URL is not mapped and the caller
        // gets null.
        val root = cfg.rootOf(host) ?: return null
        val h = host.lowercase()
        val prefix = h.removeSuffix(root)
        // Example: host "M.old.com" becomes "m.old.com"; with root "old.com" the prefix is "m.",
        // and with newRoot "new.net" the new host is "m.new.net". The lowercasing happens before
        // the suffix is removed, so the suffix match ignores the host's case.
        val targetHost = prefix + newRoot
        // The whole encoded authority is replaced by targetHost, while the path, query and
        // fragment are kept.
        return uri.buildUpon().encodedAuthority(targetHost).build().toString()
    }

    /** 系统默认 UA 后追加 App 标识 */
    fun userAgent(ctx: Context): String {
        val base = WebSettings.getDefaultUserAgent(ctx)
        // The base comes from the platform default for this context, and a fixed app token is
        // appended after a space.
        return "$base HuangguoApp/1.0.4 (Android; build 5; ch=official)"
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(web: WebView, ua: String) {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Media on the page can start playing without a tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(false)
        s.setSupportMultipleWindows(false)
        s.javaScriptCanOpenWindowsAutomatically = true
        // An HTTPS page cannot load any HTTP subresource.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.allowFileAccess = false
        s.userAgentString = ua
        // CookieManager is a single process-wide instance, so setAcceptCookie applies to every
        // WebView, not only this one.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)
    }

    /** DownloadManager 方案下载：直接进系统通知栏；不满足条件或失败时交给浏览器 */
    fun download(act: Activity, url: String, ua: String, disposition: String?, mime: String?) {
        // Below Android 10 (API 29), or for any non-https URL, the download is handed to the
        // browser instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !url.startsWith("https://")) {
            openExternal(act, url); return
        }
        try {
            // The name is guessed from the URL, the Content-Disposition header and the MIME type.
            // It is also used as the file name in the public Downloads folder.
            val name = URLUtil.guessFileName(url, disposition, mime)
            val req = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("User-Agent", ua)
                .setMimeType(mime)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // This adds the WebView's cookies for this URL, when there are any, so the download
            // request carries the same session as the page.
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            val dm = act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(act, "开始下载：$name", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure while building or enqueuing the request, such as a rejected destination,
            // sends the URL to the browser instead.
            openExternal(act, url)
        }
    }
}
