/*
 * Pins a server to one certificate. The SHA-256 hash of the DER bytes becomes uppercase hex, and
 * the trust manager recomputes it for the first certificate presented, throwing unless it matches.
 */
package com.obleria.npf

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/** Pins a server to the SHA-256 fingerprint of its certificate's DER encoding. */
object CertPin {
    /**
     * Each byte gives two hex digits, so a byte of -1 gives FF and the digest gives 64 characters.
     */
    fun fingerprint(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der)
            .joinToString("") { "%02X".format(it) }

    /** Trusts only a server whose first certificate matches the pinned fingerprint. */
    class Trust(private val fp: String) : X509TrustManager {
        /**
         * Every client check is rejected.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("not a server")
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            // A null or empty chain fails before any hashing.
            val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
            // Case is ignored, so a lowercase pin still matches.
            if (!fingerprint(leaf.encoded).equals(fp, ignoreCase = true)) {
                throw CertificateException("not the certificate trusted for this page")
            }
        }
        /**
         * No issuers are advertised.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
