package app.signing

import java.security.KeyPair

open class HexSigner(keyPair: KeyPair): AbstractSigner("", keyPair.private) {
    override fun encode(bytes: ByteArray): String {
        with(sign(bytes)) {
            val res = StringBuilder(size * 2)
            forEach {
                res.append(hexDigit(it.toInt() shr 4 and 0xf))
                res.append(hexDigit(it.toInt() and 0xf))
            }
            return res.toString()
        }
    }

    private fun hexDigit(digit: Int): Char {
        return when (digit) {
            in 0..9 -> '0' + digit
            else -> 'a' + (digit - 10)
        }
    }
}
