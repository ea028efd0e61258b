package app.signing

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPrivateCrtKeySpec
import org.jetbrains.intdev.utils.kotlin.decodeBase64ML

object CryptoParser {
    private val certificateFactory = CertificateFactory.getInstance("")
    private val pemHeaderPattern = Regex("(-+BEGIN (RSA )?PRIVATE KEY-+\\r?\\n|-+END (RSA )?PRIVATE KEY-+\\r?\\n?)")

    fun parseCertificate(bytes: ByteArray): X509Certificate {
        return certificateFactory.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
    }

    fun parseCertificates(bytes: ByteArray): List<X509Certificate> {
        return CertificateFactory.getInstance("").
                generateCertificates(ByteArrayInputStream(bytes)).map { it as X509Certificate }
    }

    fun parseCrl(bytes: ByteArray): X509CRL {
        return certificateFactory.generateCRL(ByteArrayInputStream(bytes)) as X509CRL
    }

    private fun readBigInteger(input: ByteBuffer): BigInteger {
        val buffer = ByteArray(readTaggedLength(input, 0x02))
        input.get(buffer)
        return BigInteger(1, buffer)
    }

    // Reads a DER tag, checks it, and returns the length that follows it
    private fun readTaggedLength(input: ByteBuffer, tag: Int): Int {
        val actualTag = input.get().toInt() and 0xff
        if (actualTag != tag) {
            throw IllegalArgumentException("Unexpected tag")
        }
        val shortLen = input.get().toInt() and 0xff
        if (shortLen < 0x80) {
            return shortLen
        }
        val lenBytes = shortLen and 0x7F
        if (lenBytes < 1 || lenBytes > 2) {
            throw IllegalArgumentException("Invalid length")
        }
        var len = 0
        var lenBytesTmp = lenBytes
        while (lenBytesTmp-- > 0) {
            len = len shl 8
            len = len or (input.get().toInt() and 0xff)
        }
        return len
    }

    // Parses a PKCS#1 RSAPrivateKey structure
    private fun parsePkcs1PrivateKey(rawData: ByteArray): RSAPrivateCrtKeySpec {
        val input = ByteBuffer.wrap(rawData)
        if (readTaggedLength(input, 0x30) != input.remaining()) {
            throw IllegalArgumentException("Excess data")
        }
        if (BigInteger.ZERO != readBigInteger(input)) {
            throw IllegalArgumentException("Unsupported version")
        }
        val modulus = readBigInteger(input)
        val publicExponent = readBigInteger(input)
        val privateExponent = readBigInteger(input)
        val prime1 = readBigInteger(input)
        val prime2 = readBigInteger(input)
        val exponent1 = readBigInteger(input)
        val exponent2 = readBigInteger(input)
        val coefficient = readBigInteger(input)
        return RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient)
    }

    fun parsePrivateKey(bytes: ByteArray): PrivateKey {
        val pemStr = String(bytes)
        val rawData = pemStr.replace(pemHeaderPattern, "").decodeBase64ML()
        val spec = when {
            ("") in pemStr -> PKCS8EncodedKeySpec(rawData)
            else -> parsePkcs1PrivateKey(rawData)
        }
        return KeyFactory.getInstance("RSA").generatePrivate(spec)
    }
}
