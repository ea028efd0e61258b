/*
 * Produces random text codes and byte arrays from one shared SecureRandom.
 */
package org.jetbrains.intdev.utils.kotlin

import java.math.BigInteger
import java.security.SecureRandom

object RandomCode {
    private val rnd: SecureRandom = SecureRandom()
    const val defaultLength: Int = 25
    fun next(len: Int = defaultLength, radix: Int = 36): String =
            BigInteger(128, rnd).toString(radix).takeLast(len)
    fun nextBytes(len: Int): ByteArray = ByteArray(len).also{ rnd.nextBytes(it) }
}
