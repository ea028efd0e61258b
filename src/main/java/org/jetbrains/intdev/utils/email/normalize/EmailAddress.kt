/*
 * Holds a lowercased address split into local part and domain. It can only be built from text
 * containing an address that passes validation, otherwise build throws.
 */
package org.jetbrains.intdev.utils.email.normalize

import org.jetbrains.intdev.utils.email.sanitizeAddressToLowerCase

public class EmailAddress private constructor(
    public val localPart: String,
    public val domain: String,
) {
    public override fun toString(): String = "$localPart@$domain"

    public companion object {
        public fun build(email: String, validateAddress: (String) -> Boolean): EmailAddress {
            val sanitizedEmail = email.sanitizeAddressToLowerCase(validateAddress)
            // The split happens at the first '@'.
            return EmailAddress(
                localPart = sanitizedEmail.substringBefore('@'),
                domain = sanitizedEmail.substringAfter('@'),
            )
        }
    }
}
