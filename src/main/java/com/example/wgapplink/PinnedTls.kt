/*
 * Builds a TLS socket factory whose only trust anchor is one PEM CA certificate, created on first
 * use, and installs it on HTTPS connections.
 */
package com.example.wgapplink

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

private const val PINNED_CA_ALIAS = "pinned-ca"

/**
 * TLS that trusts nothing but the given CA certificate.
 */
class PinnedTls(private val caPem: String) {

    /** Socket factory whose only trust anchor is the pinned CA. */
    val socketFactory: SSLSocketFactory by lazy {
        // The PEM is trimmed before parsing, and generateCertificate throws if the text is not a
        // readable X.509 certificate.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(caPem.trim().encodeToByteArray()))

        // Loading with null creates an empty in-memory key store, which then holds just the pinned
        // CA.
        val anchors = KeyStore.getInstance(KeyStore.getDefaultType())
            .apply { load(null, null) }
            .apply { setCertificateEntry(PINNED_CA_ALIAS, certificate) }

        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(anchors) }
            .trustManagers.filterIsInstance<X509TrustManager>()

        // The first X509 trust manager built over the pinned CA.
        val manager = trustManagers.first()

        val context = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered, and null randomness uses the
        // default source.
        context.init(null, arrayOf<TrustManager>(manager), null)
        context.socketFactory
    }

    fun applyTo(connection: HttpURLConnection) {
        // Plain HTTP connections are left unchanged.
        if (connection is HttpsURLConnection) connection.sslSocketFactory = socketFactory
    }
}
