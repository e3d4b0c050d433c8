/*
 * Picks the user-facing text for one of five languages: the active language starts from the system
 * locale and can be reassigned through lang. Every text property is a computed getter that calls t
 * on each read, so changing lang changes the next string read without rebuilding anything. pick
 * works like t but falls back when the chosen translation is empty.
 */
package app.shell

import java.util.Locale

/**
 * 语言（中 / 台繁 / 英 / ES / KR）—— 决定界面文案。
 * 默认按系统语言。
 */
object L {
    /**
     * Each constant carries a short lowercase code; nothing in this object reads it.
     */
    enum class Lang(val code: String) { CN("cn"), TW("tw"), EN("en"), KR("kr"), ES("es") }

    /** 系统语言默认值：zh→CN/TW，ko→KR，es→ES，其余→EN */
    val system: Lang by lazy {
        val loc = Locale.getDefault()
        when (loc.language) {
            "zh" -> {
                // The script comparison ignores case, so "hant" and "Hant" both count as
                // Traditional.
                val hant = "Hant".equals(loc.script, true)
                val cnHantPlaces = setOf("TW", "HK", "MO")
                // Either a Traditional script or a Traditional-using region gives TW: zh-Hant-SG
                // and zh-HK both map to TW, while zh-CN and zh-SG map to CN.
                if (hant || loc.country.uppercase() in cnHantPlaces) Lang.TW else Lang.CN
            }
            "ko" -> Lang.KR
            "es" -> Lang.ES
            else -> Lang.EN
        }
    }

    /**
     * Starts at the system default; assigning it affects every getter below on its next read,
     * because none of them caches its result.
     */
    var lang: Lang = system

    /**
     * Returns the argument for the current language exactly as given, even if it is empty; use
     * pick when an empty slot should fall back.
     */
    fun t(cn: String, tw: String, en: String, kr: String, es: String): String = when (lang) {
        Lang.CN -> cn; Lang.TW -> tw; Lang.EN -> en; Lang.KR -> kr; Lang.ES -> es
    }

    /** 按当前语言取文案；为空时回落英文→中文（繁体直接回落中文） */
    fun pick(cn: String, tw: String, en: String, kr: String, es: String): String {
        val v = when (lang) {
            Lang.CN -> cn; Lang.TW -> tw; Lang.EN -> en; Lang.KR -> kr; Lang.ES -> es
        }
        // Fallback trace: with lang = KR, kr = "" and en = "Hi", the result is "Hi"; with en also
        // empty, it is cn. With TW, the middle term is "", so an empty tw goes straight to cn and
        // never to en. The result can still be empty if cn is empty too.
        return if (v.isNotEmpty()) v else (if (lang == Lang.TW) "" else en).ifEmpty { cn }
    }

    /**
     * Each of these getters runs t again on every access, so the text always matches the current
     * lang.
     */
    val connecting get() = t("正在连接…", "正在連線…", "Connecting…", "연결 중…", "Conectando…")
    val loading get() = t("正在加载…", "正在載入…", "Loading…", "불러오는 중…", "Cargando…")
    val fetchingLines get() = t(
        "正在获取最新线路…", "正在取得最新線路…", "Finding the latest address…",
        "최신 주소를 찾는 중…", "Buscando la dirección más reciente…")
    val checkingNetwork get() = t(
        "正在检查网络…", "正在檢查網路…", "Checking your network…", "네트워크 확인 중…", "Comprobando la red…")
    val switching get() = t(
        "线路不通，正在切换…", "線路不通，正在切換…", "Switching to another line…",
        "다른 경로로 전환 중…", "Cambiando a otra línea…")
    val retry get() = t("重试", "重試", "Retry", "다시 시도", "Reintentar")

    val noNetTitle get() = t(
        "网络未连接", "網路未連線", "No internet connection", "인터넷에 연결되지 않음", "Sin conexión a internet")
    val noNetMsg get() = t(
        "请检查 Wi-Fi 或移动数据后重试", "請檢查 Wi-Fi 或行動數據後重試",
        "Please check your Wi-Fi or mobile data and try again.",
        "Wi-Fi 또는 모바일 데이터를 확인한 후 다시 시도하세요.",
        "Revisa tu Wi-Fi o tus datos móviles e inténtalo de nuevo.")
    val unstableTitle get() = t(
        "网络不太稳定", "網路不太穩定", "Network unstable", "네트워크가 불안정합니다", "Red inestable")
    /**
     * Only the Chinese variants contain a line break; the other languages are a single paragraph.
     */
    val unstableMsg get() = t(
        "连不上服务器，请检查网络，\n或者切换 Wi-Fi / 移动数据、关闭代理后重试",
        "連不上伺服器，請檢查網路，\n或切換 Wi-Fi / 行動數據、關閉代理後重試",
        "Can't reach the server. Check your network, or switch between Wi-Fi and mobile data, turn off any proxy, and retry.",
        "서버에 연결할 수 없습니다. 네트워크를 확인하거나 Wi-Fi와 모바일 데이터를 전환하고, 프록시를 끈 뒤 다시 시도하세요.",
        "No se puede conectar con el servidor. Revisa tu red o cambia entre Wi-Fi y datos móviles, desactiva cualquier proxy e inténtalo de nuevo.")
    val blockedTitle get() = t(
        "暂时无法访问", "暫時無法存取", "Temporarily unavailable", "일시적으로 접속할 수 없습니다", "No disponible temporalmente")
    val blockedMsg get() = t(
        "当前网址可能被封锁，官方正在更换新网址。\n换好后 app 会自动连上，不用重新安装。",
        "目前網址可能被封鎖，官方正在更換新網址。\n換好後 app 會自動連上，不用重新安裝。",
        "The current address may be blocked and we're switching to a new one. The app will reconnect automatically — no reinstall needed.",
        "현재 주소가 차단되었을 수 있어 새 주소로 교체하고 있습니다. 교체되면 앱이 자동으로 연결되며 다시 설치할 필요가 없습니다.",
        "Es posible que la dirección actual esté bloqueada y la estamos cambiando por una nueva. La app se reconectará sola, sin necesidad de reinstalarla.")

    val openPublishPage get() = t(
        "打开网址发布页", "開啟網址發布頁", "Open address page", "주소 안내 페이지 열기", "Abrir página de direcciones")

    // ↓ 邮箱相关文案
    val mailIntro get() = t(
        "或者发一封邮件（内容随意）到下面的邮箱\n会自动回复最新网址",
        "或者寄一封郵件（內容隨意）到下面的信箱\n會自動回覆最新網址",
        "Or send any email to the address below and you'll get the latest link by auto-reply.",
        "또는 아래 주소로 아무 내용이나 이메일을 보내면 최신 주소를 자동으로 답장해 드립니다.",
        "O envía cualquier correo a la dirección de abajo y recibirás el enlace más reciente por respuesta automática.")
    val mailTip get() = t(
        "点邮箱可复制 · 没收到请看垃圾箱", "點信箱可複製 · 沒收到請看垃圾郵件",
        "Tap to copy · Check spam if no reply",
        "탭하여 복사 · 답장이 없으면 스팸함을 확인하세요",
        "Toca para copiar · Revisa el spam si no llega")
    val copied get() = t("已复制", "已複製", "Copied", "복사됨", "Copiado")
}
