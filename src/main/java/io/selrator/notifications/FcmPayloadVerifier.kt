/*
 * Checks the selrator_signature entry of a push data map: the lowercase hex HMAC-SHA256, keyed by
 * the signing secret, of the canonical form of every other entry. The canonical form sorts the
 * entries by key and joins them as key=value with &, each key and value form-encoded in UTF-8
 * (java.net.URLEncoder). Without a secret the check is opted out of.
 */
package io.selrator.notifications

import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object FcmPayloadVerifier {

    enum class Verdict { Allow, OptOut, RejectMissingSignature, RejectMismatch }

    private const val SIGNATURE_KEY = "selrator_signature"

    fun verify(data: Map<String, String>, secret: String?): Verdict {
        if (secret.isNullOrEmpty()) return Verdict.OptOut
        val given = data[SIGNATURE_KEY] ?: return Verdict.RejectMissingSignature
        val canonical = data.filterKeys { it != SIGNATURE_KEY }.toSortedMap().entries
            .joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return if (MessageDigest.isEqual(expected.toByteArray(), given.lowercase().toByteArray())) {
            Verdict.Allow
        } else {
            Verdict.RejectMismatch
        }
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
}
