/*
 * Wraps the platform's default X509 trust manager, built from a given key store, and delegates
 * every trust decision to it. When the server presents a single certificate, it also checks that
 * certificate's validity period explicitly.
 */
package vng.com.sdk.internal.core.socket

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A null keystore lets the factory fall back to its default trust sources. Construction fails with
 * NoSuchAlgorithmException when the factory yields no trust managers.
 */
class ValidatingTrustManager @Throws(KeyStoreException::class, NoSuchAlgorithmException::class) internal constructor(keystore: KeyStore?) : X509TrustManager {
    private val delegate: X509TrustManager

    init {
        val trustManagerFactory : TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keystore)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        if (trustManagers.size == 0) {
            throw NoSuchAlgorithmException("no trust manager found")
        }
        // Only the first trust manager is used, and the cast throws ClassCastException if it is
        // not an X509TrustManager.
        delegate = trustManagers[0] as X509TrustManager
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }

    // A single-certificate chain is checked for its validity period and by the delegate
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain != null && chain.size == 1) {
            // checkValidity throws when the certificate is expired or not yet valid, and then the
            // delegate is never reached.
            chain[0].checkValidity()
            delegate.checkServerTrusted(chain, authType)
        } else {
            delegate.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Returns whatever issuers the delegate accepts, so the key store passed in decides this
        // list.
        return delegate.acceptedIssuers
    }
}
