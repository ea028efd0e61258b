/*
 * Binds the package's generic normalizing, sanitizing and thread-id helpers to one validator built
 * on javax.mail address parsing, so each public function here checks addresses the same way.
 */
package org.jetbrains.intdev.utils.email.javax

import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.jetbrains.intdev.utils.email.normalize.EmailNormalizer
import org.jetbrains.intdev.utils.email.sanitizeAddress as sanitizeAddressWith
import org.jetbrains.intdev.utils.email.sanitizeAddressToLowerCase as sanitizeAddressToLowerCaseWith

/**
 * Parsing in the constructor and validate() can each throw AddressException; either one yields
 * false, while any other exception reaches the caller.
 */
private fun validateAddress(address: String): Boolean = try {
    InternetAddress(address).validate()
    true
} catch (e: AddressException) {
    false
}

fun String.normalizeAddress(): String = EmailNormalizer.normalize(this, ::validateAddress)

fun String.sanitizeAddress(): String = sanitizeAddressWith(::validateAddress)

fun String.sanitizeAddressToLowerCase(): String = sanitizeAddressToLowerCaseWith(::validateAddress)

fun emailThreadId(from: String, to: String, cc: List<String>, subject: String): String =
    org.jetbrains.intdev.utils.email.emailThreadId(from, to, cc, subject, ::validateAddress)
