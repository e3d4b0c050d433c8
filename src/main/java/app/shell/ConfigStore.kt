package app.shell

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Remote-config cache with a 30-day staleness guard.
 */
class ConfigStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("shell", Context.MODE_PRIVATE)
    companion object { const val STALE_MS = 30L * 24 * 3600_000 }

    var fetchedAt: Long
        get() = sp.getLong("fetched_at", 0)
        set(v) { sp.edit().putLong("fetched_at", v).apply() }

    // Where the user last was in-app. Once the cached config is stale, it is
    // only returned if its host is one of the built-in config's own hosts.
    var lastHome: String?
        get() = sp.getString("last_home", null)?.takeIf { !stale() || ShellConfig.builtin().isOwn(Uri.parse(it).host) }
        set(v) { sp.edit().putString("last_home", v).apply() }

    // Active language prefix, remembered across launches. Not subject to the
    // staleness guard like lastHome.
    var langPrefix: String?
        get() = sp.getString("lang_prefix", null)
        set(v) { sp.edit().apply { if (v == null) remove("lang_prefix") else putString("lang_prefix", v) }.apply() }

    fun stale(): Boolean { val age = System.currentTimeMillis() - fetchedAt; return fetchedAt <= 0 || age < 0 || age >= STALE_MS }

    fun load(): ShellConfig {
        if (stale()) return ShellConfig.builtin()
        val raw = sp.getString("config", null) ?: return ShellConfig.builtin()
        return try { ShellConfig.parse(raw) } catch (e: Exception) { ShellConfig.builtin() }
    }

    fun save(json: String) { sp.edit().putString("config", json).apply() }
}
