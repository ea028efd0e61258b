/*
 * Maps google.com and googlemail.com addresses onto gmail.com, passing the local part through
 * STRIPPING_SYMBOL_DOT and ADDRESSING_SYMBOL_PLUS in the order given to LocalPartNormalizer.
 */
package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule.STRIPPING_SYMBOL_DOT
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

data object GmailNormalizer : EmailAddressNormalizer(
    domainName = "gmail.com",
    localPartNormalizer = LocalPartNormalizer(STRIPPING_SYMBOL_DOT, ADDRESSING_SYMBOL_PLUS),
    domainNameAliases = setOf("google.com", "googlemail.com"),
)
