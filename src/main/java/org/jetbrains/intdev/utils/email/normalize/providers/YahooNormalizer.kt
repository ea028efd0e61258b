package org.jetbrains.intdev.utils.email.normalize.providers

import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizationRule
import org.jetbrains.intdev.utils.email.normalize.LocalPartNormalizer

/**
 * Preset [EmailAddressNormalizer] for yahoo.com
 */
data object YahooNormalizer : EmailAddressNormalizer(
    domainName = "yahoo.com",
    localPartNormalizer = LocalPartNormalizer(
        LocalPartNormalizationRule.ADDRESSING_SYMBOL_MINUS
    ),
    domainNameAliases = setOf(
        "ca.yahoo.com",
        "qc.yahoo.com",
        "rocketmail.com",
        "yahoo.ae",
        "yahoo.at",
        "yahoo.be",
        "yahoo.ca",
        "yahoo.ch",
        "yahoo.cn",
        "yahoo.co.id",
        "yahoo.co.il",
        "yahoo.co.in",
        "yahoo.co.jp",
        "yahoo.co.kr",
        "yahoo.co.nz",
        "yahoo.co.th",
        "yahoo.co.uk",
        "yahoo.co.za",
        "yahoo.com.ar",
        "yahoo.com.au",
        "yahoo.com.br",
        "yahoo.com.cn",
        "yahoo.com.co",
        "yahoo.com.hk",
        "yahoo.com.hr",
        "yahoo.com.mx",
        "yahoo.com.my",
        "yahoo.com.ph",
        "yahoo.com.sg",
        "yahoo.com.tr",
        "yahoo.com.tw",
        "yahoo.com.vn",
        "yahoo.cz",
        "yahoo.de",
        "yahoo.dk",
        "yahoo.es",
        "yahoo.fi",
        "yahoo.fr",
        "yahoo.gr",
        "yahoo.hu",
        "yahoo.ie",
        "yahoo.in",
        "yahoo.it",
        "yahoo.nl",
        "yahoo.no",
        "yahoo.pl",
        "yahoo.pt",
        "yahoo.ro",
        "yahoo.ru",
        "yahoo.se",
        "yahoodns.net",
        "ymail.com"
    )
)
