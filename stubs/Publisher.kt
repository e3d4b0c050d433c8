// Stand-in for the config publisher: turns a config JSON into the signed and the sealed TXT blobs
// that ShellConfig.verify() and ShellConfig.decrypt() read. Its keys are this project's stand-in
// pair: ShellConfig pins the public half and the seal key.
package stubs

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Publisher {
    private const val PRIVATE_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgDJk+WC0TTjmaDoAYDQQo4gzX9rWnUGya5khmlDZQl4KhRANCAARuzQXo+zmYNlPFqhPJZYwGv7I+ZA/gAO/RkyDZttazGd8tgtiQzIfPZiuKcu6KFx8MiaGdGI5ykO18M4DajmL3"
    private const val SEAL_KEY = "d3be8852d0ee4d7334ab9ab662e294aac7c2b18ff5bf67cdb98227337f26fecc"

    val key: PrivateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)))
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun sig(payload: ByteArray, key: PrivateKey): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(payload); sign() }

    /** payload.signature, each base64url. */
    fun sign(json: String, key: PrivateKey = this.key): String {
        val p = json.toByteArray()
        return b64.encodeToString(p) + "." + b64.encodeToString(sig(p, key))
    }

    /** base64url(12-byte IV + AES-GCM of [sig length][sig][payload]). */
    fun seal(json: String): String {
        val p = json.toByteArray()
        val s = sig(p, key)
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val k = SEAL_KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, iv))
        return b64.encodeToString(iv + c.doFinal(byteArrayOf(s.size.toByte()) + s + p))
    }
}
