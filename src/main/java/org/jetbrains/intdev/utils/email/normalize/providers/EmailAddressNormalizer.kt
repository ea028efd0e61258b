/*
 * Base for the provider normalizers: each subclass fixes a canonical domain, its aliases and a
 * local-part rule set, and callers pair supports with normalize to pick a provider and apply it.
 */
package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.EmailAddress
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

sealed class EmailAddressNormalizer(
    val domainName: String?,
    protected val localPartNormalizer: LocalPartNormalizer,
    domainNameAliases: Set<String>,
) {
    /**
     * Aliases plus the canonical name, with nulls dropped; a null domainName and no aliases give
     * an empty list.
     */
    val supportedDomains: List<String> = (domainNameAliases + domainName).filterNotNull()

    /**
     * The local part is normalized, then the domain becomes the canonical one, e.g. a
     * googlemail.com address comes out at gmail.com; a null domainName keeps the original domain.
     */
    open fun normalize(emailAddress: EmailAddress): String =
        "${localPartNormalizer.normalize(emailAddress.localPart)}@${domainName ?: emailAddress.domain}"

    /**
     * Exact string match against the aliases and the canonical name.
     */
    fun supports(emailAddress: EmailAddress): Boolean = supportedDomains.contains(emailAddress.domain)
}
