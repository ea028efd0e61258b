package app.signing

import java.security.PrivateKey
import java.security.Signature

abstract class AbstractSigner(val algorithm: String, protected val privateKey: PrivateKey) : DataEncoder {

    protected fun sign(payload: ByteArray): ByteArray {
        val signature = Signature.getInstance(algorithm)
        signature.initSign(privateKey)
        signature.update(payload)
        return signature.sign()

    }
}
