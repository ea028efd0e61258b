/*
 * Turns an address into a canonical string. It builds the address, then asks the object instance
 * of each sealed subclass of EmailAddressNormalizer whether it supports it, and uses the single
 * match. With no match it falls back to the default normalizer, unless the domain is one the
 * default ignores.
 */
package org.jetbrains.intdev.utils.email.normalize

import org.jetbrains.intdev.utils.email.normalize.providers.DefaultAddressNormalizer
import org.jetbrains.intdev.utils.email.normalize.providers.EmailAddressNormalizer

public object EmailNormalizer {
    private val normalizers =
        EmailAddressNormalizer::class.sealedSubclasses.map { it.objectInstance as EmailAddressNormalizer }

    public fun normalize(email: String, validateAddress: (String) -> Boolean): String {
        val emailAddress = EmailAddress.build(
            email = email,
            validateAddress = validateAddress,
        )
        val foundNormalizers = normalizers.filter { it.supports(emailAddress) }
        return when {
            foundNormalizers.isEmpty() && emailAddress.domain in DefaultAddressNormalizer.ignoredDomains -> {
                // Ignored domains without a dedicated normalizer are returned as is.
                emailAddress.toString()
            }
            foundNormalizers.isEmpty() -> DefaultAddressNormalizer.normalize(emailAddress)
            // Overlapping normalizers are treated as an error rather than picking one; the message
            // names the clashing classes.
            foundNormalizers.size > 1 -> {
                error(
                    "Several normalizers found for $email: " +
                            foundNormalizers.joinToString { it::class.simpleName!! }
                )
            }
            else -> foundNormalizers.single().normalize(emailAddress)
        }
    }

    /**
     * Recomputed on each access, with no deduplication across normalizers.
     */
    public val supportedDomains: List<String>
        get() = normalizers.flatMap { it.supportedDomains }
}
