package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * Preset [EmailAddressNormalizer] for rambler.ru
 */
data object RamblerNormalizer : EmailAddressNormalizer(
    domainName = "rambler.ru",
    localPartNormalizer = LocalPartNormalizer(
        LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
    ),
    domainNameAliases = setOf(
        "autorambler.ru",
        "lenta.ru",
        "myrambler.ru",
        "ro.ru"
    )
)
