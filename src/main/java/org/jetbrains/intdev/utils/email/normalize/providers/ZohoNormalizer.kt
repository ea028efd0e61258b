package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * Preset [EmailAddressNormalizer] for zoho.com
 */
data object ZohoNormalizer : EmailAddressNormalizer(
    domainName = "zoho.com",
    localPartNormalizer = LocalPartNormalizer(
        LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
    ),
    domainNameAliases = emptySet()
)
