/*
 * Fallback normalizer with no canonical domain, so the address keeps its own domain and only
 * ADDRESSING_SYMBOL_PLUS is applied to the local part.
 */
package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * With a null domainName and no aliases, supportedDomains is empty, so supports returns false for
 * every address.
 */
data object DefaultAddressNormalizer : EmailAddressNormalizer(
    domainName = null,
    localPartNormalizer = LocalPartNormalizer(ADDRESSING_SYMBOL_PLUS),
    domainNameAliases = emptySet(),
) {
    /**
     * Five fixed domain names, held separately from supportedDomains.
     */
    val ignoredDomains = setOf(
        "cledara.com",
        "getmoss.com",
        "jetbrains.com",
        "spendesk.com",
        "wtl.de",
    )
}
