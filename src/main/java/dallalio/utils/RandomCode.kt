/*
 * Generates random text codes and byte arrays from one SecureRandom.
 */
package dallalio.utils

import java.math.BigInteger
import java.security.SecureRandom

object RandomCode {
    private var rnd: SecureRandom = SecureRandom()

    val length = 25

    /**
     * A 128-bit number has at most 25 base-36 digits, so results can be shorter than len.
     */
    fun next(len: Int = length, radix: Int = 36) = BigInteger(128, rnd).toString(radix).take(len)

    fun nextBytes(len: Int) = ByteArray(len).apply {
        rnd.nextBytes(this)
    }
}
