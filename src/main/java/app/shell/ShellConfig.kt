package app.shell

import android.net.Uri
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote shell config: home / own host lists, txt sources, probe path, fallback, an optional APK
 * update and an opening bounce URL. A fetched blob is opened with [Companion.open] (signed, or
 * encrypted then signed) and its payload read with [Companion.parse]; [Companion.builtin] holds the
 * defaults used when no verified config exists.
 */
data class ShellConfig(
    val v: Long,
    val home: List<String>,
    val own: List<String>,
    val sources: List<String>,
    val probe: String,
    val fallback: String,
    val apk: ApkInfo?,
    /** Opening cover URL; "" = off. */
    val bounce: String = "",
) {
    /** True when a host belongs to our domain set (roots + their subdomains), via suffix match. */
    fun isOwn(host: String?): Boolean {
        host ?: return false
        val h = host.lowercase().trimEnd(*charArrayOf())
        return own.any { h == it || h.endsWith(".$it") }
    }

    /** The owned root domain a host sits under (most specific suffix), or null if not ours. */
    fun rootOf(host: String?): String? {
        host ?: return null
        val h = host.lowercase().trimEnd(*charArrayOf())
        return own.filter { h == it || h.endsWith(".$it") }.maxByOrNull { it.length }
    }

    companion object {
        /** Public key (base64 X.509) that payloads must verify against; empty = nothing verifies. */
        private const val PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbs0F6Ps5mDZTxaoTyWWMBr+yPmQP4ADv0ZMg2bbWsxnfLYLYkMyHz2YrinLuihcfDImhnRiOcpDtfDOA2o5i9w=="
        /** Hex AES key (64 hex chars) for encrypted blobs; any other length disables decryption. */
        private const val SEAL_KEY = "d3be8852d0ee4d7334ab9ab662e294aac7c2b18ff5bf67cdb98227337f26fecc"
        private const val B64URL = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP  // JWS base64url

        private fun split(s: String) = s.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }

        /** Lowercased host of [url], or null if it has none. */
        private fun hostOf(url: String): String? = Uri.parse(url).host?.lowercase()

        /**
         * Built-in defaults — used when no verified remote config exists, and as the base for
         * fields a remote config omits.
         */
        fun builtin() = build(
            0, split("https://shell.example"), split("shell.example"),
            split("txt:t.mirror-one.example,txt:t.mirror-two.example"),
            "/robots.txt", "https://fallback.example/", null, bounce = "")

        /**
         * Normalize raw inputs into a ShellConfig: home → trimmed, https only, deduped;
         * own = own-host roots + the hosts of [home] (so their subdomains pass isOwn);
         * sources deduped; empty probe defaulted; bounce kept only when it is https.
         */
        private fun build(v: Long, home: List<String>, own: List<String>, sources: List<String>,
                          probe: String, fallback: String, apk: ApkInfo?,
                          bounce: String = ""): ShellConfig {
            val h = home.map { it.trimEnd(*charArrayOf()) }.filter { it.startsWith("https://") }.distinct()
            val o = (own.map { it.lowercase().trim(*charArrayOf()) } + h.mapNotNull(::hostOf)).distinct()
            val b = bounce.takeIf { it.startsWith("https://") && "" in it } ?: ""
            return ShellConfig(v, h, o, sources.distinct(), probe.ifEmpty { "/robots.txt" }, fallback, apk, b)
        }

        private fun strings(arr: JSONArray?): List<String> =
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }

        /** Parse fields (probe/fallback/bounce default to builtin when absent); verification is the caller's job. */
        fun parse(json: String): ShellConfig {
            val j = JSONObject(json)
            val a = j.optJSONObject("apk")
            val apk = a?.let { ApkInfo(it.optInt("code"), it.optString("name"), it.optString("url"), it.optString("notes"), it.optBoolean("force")) }
            val d = builtin()
            return build(j.getLong("v"), strings(j.optJSONArray("home")), strings(j.optJSONArray("own")),
                d.sources + strings(j.optJSONArray("sources")),   // append fetched to the base txt sources — never replace
                j.optString("probe", d.probe), j.optString("fallback", d.fallback), apk?.takeIf { it.code > 0 && (it.url.startsWith("https://") || it.url.startsWith("/")) },
                bounce = j.optString("bounce", d.bounce))   // absent → keep the built-in default
        }

        // ── Verification ────────

        /** Verify + extract: a blob with a dot is a signed wire, otherwise an encrypted one → payload,
         *  or null on any failure (wrong key, forged, malformed, empty key). */
        fun open(blob: String): String? = if ('.' in blob) verify(blob) else decrypt(blob)

        fun verify(blob: String): String? {
            val parts = blob.trim().split('.')
            if (parts.size != 2) return null
            return try {
                checkSig(Base64.decode(parts[0], B64URL), Base64.decode(parts[1], B64URL))
            } catch (e: Exception) {
                null
            }
        }

        /** Encrypted wire: base64url(12-byte IV + AES-GCM ciphertext) whose plaintext is
         *  `[sig length][sig][payload]`; the payload must then verify via [checkSig]. */
        fun decrypt(blob: String): String? {
            if (SEAL_KEY.length != 64) return null
            return try {
                val raw = Base64.decode(blob.trim(), B64URL)
                if (raw.size < 30) return null
                val key = ByteArray(32)
                for (i in 0 until 32) key[i] = SEAL_KEY.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
                val plain = c.doFinal(raw, 12, raw.size - 12)
                val n = plain[0].toInt() and 0xff
                if (plain.size < n + 1) return null
                checkSig(plain.copyOfRange(n + 1, plain.size), plain.copyOfRange(1, n + 1))
            } catch (e: Exception) {
                null
            }
        }

        private fun checkSig(payload: ByteArray, sig: ByteArray): String? {
            if (PUBKEY.isEmpty()) return null   // no key pinned
            val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(PUBKEY, Base64.DEFAULT)))
            val v = Signature.getInstance("SHA256withECDSA"); v.initVerify(pub); v.update(payload)
            return if (v.verify(sig)) String(payload, Charsets.UTF_8) else null
        }
    }
}
