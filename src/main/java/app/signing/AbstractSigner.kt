package app.signing

import java.security.PrivateKey
import java.security.Signature

abstract class AbstractSigner(val algorithm: String, protected val privateKey: PrivateKey) : DataEncoder {

    protected fun sign(payload: ByteArray): ByteArray {
        val result = Signature.getInstance(algorithm)
        result.initSign(privateKey)
        result.update(payload)
        return result.sign()

    }
}
