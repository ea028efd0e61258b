package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * Preset [EmailAddressNormalizer] for rambler.ru
 */
data object RamblerNormalizer : EmailAddressNormalizer(
    originalDomain = "rambler.ru",
    localPartNormalizer = LocalPartNormalizer(
        LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
    ),
    compositeDomains = setOf(
        "autorambler.ru",
        "lenta.ru",
        "myrambler.ru",
        "ro.ru"
    )
)
