/*
 * Shared random sources; rand is the default for the list-picking helpers.
 */
package org.jetbrains.intdev.utils.kotlin

import java.security.SecureRandom
import java.util.Random

object RandomUtils {
    val rand: Random = Random()
    val secRand: SecureRandom = SecureRandom()
}
