/*
 * Normalizes iCloud-family addresses: mac.com and me.com are rewritten to icloud.com, and the
 * local part goes through the ADDRESSING_SYMBOL_PLUS rule.
 */
package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

data object AppleNormalizer : EmailAddressNormalizer(
    domainName = "icloud.com",
    localPartNormalizer = LocalPartNormalizer(ADDRESSING_SYMBOL_PLUS),
    domainNameAliases = setOf("mac.com", "me.com"),
)
