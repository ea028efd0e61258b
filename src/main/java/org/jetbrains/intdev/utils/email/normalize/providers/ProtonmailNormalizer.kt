/*
 * Normalizes protonmail.com addresses, its only supported domain, applying just
 * ADDRESSING_SYMBOL_PLUS to the local part.
 */
package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

data object ProtonmailNormalizer : EmailAddressNormalizer(
    domainName = "protonmail.com",
    localPartNormalizer = LocalPartNormalizer(ADDRESSING_SYMBOL_PLUS),
    domainNameAliases = emptySet(),
)
