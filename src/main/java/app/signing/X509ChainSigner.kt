package app.signing

import app.cache.logger
import org.jetbrains.intdev.utils.kotlin.encodeBase64
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

abstract class X509ChainSigner(algorithm: String, privateKey: PrivateKey, val certs : List<X509Certificate>) : AbstractSigner(algorithm, privateKey) {
    // Encoded certificate chains, keyed by separator
    private val cache = ConcurrentHashMap<String, String>()

    init {
        certs.forEach {
            try {
                it.checkValidity()
            } catch (e: CertificateException) {
                logger.error(e.message, e)
                throw IllegalStateException("Invalid certificates")
            }
        }
        cache[KEY_SEPARATOR] = join(KEY_SEPARATOR)
    }

    private fun join(separator: String): String {
        return certs.joinToString("", transform = {
            separator + it.encoded.encodeBase64()
        })
    }

    override fun encode(bytes: ByteArray): String {
        return encode(bytes, "")
    }

    fun encode(bytes: ByteArray, separator: String): String {
        val certificates = cache.getOrPut(separator, { join(separator) })
        return algorithm + separator + sign(bytes).encodeBase64() + certificates
    }

    companion object {
        const val KEY_SEPARATOR = "-"

        fun toCertificateChain(certBytes: ByteArray, intermediateCertBytes: ByteArray?): List<X509Certificate> {
            return listOf(CryptoParser.parseCertificate(certBytes)) + if (intermediateCertBytes == null) {
                listOf()
            } else {
                CryptoParser.parseCertificates(intermediateCertBytes)
            }
        }
    }
}
