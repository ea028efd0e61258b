package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * Preset [EmailAddressNormalizer] for yandex.ru
 */
data object YandexNormalizer : EmailAddressNormalizer(
    domainName = "yandex.ru",
    localPartNormalizer = LocalPartNormalizer(
        LocalPartNormalizationRule.REPLACING_MINUS_SYMBOL_TO_DOT_SYMBOL,
        LocalPartNormalizationRule.ADDRESSING_SYMBOL_PLUS
    ),
    domainNameAliases = setOf(
        "narod.ru",
        "ya.ru",
        "yandex.asia",
        "yandex.az",
        "yandex.by",
        "yandex.com",
        "yandex.com.ru",
        "yandex.com.ua",
        "yandex.de",
        "yandex.dk",
        "yandex.do",
        "yandex.ee",
        "yandex.es",
        "yandex.eu",
        "yandex.ie",
        "yandex.in",
        "yandex.it",
        "yandex.kz",
        "yandex.lt",
        "yandex.lu",
        "yandex.lv",
        "yandex.md",
        "yandex.mobi",
        "yandex.mx",
        "yandex.net",
        "yandex.net.ru",
        "yandex.no",
        "yandex.nu",
        "yandex.org",
        "yandex.pl",
        "yandex.pt",
        "yandex.qa",
        "yandex.ro",
        "yandex.rs",
        "yandex.sk",
        "yandex.so",
        "yandex.tj",
        "yandex.tm",
        "yandex.ua",
        "yandex.uz"
    )
)
