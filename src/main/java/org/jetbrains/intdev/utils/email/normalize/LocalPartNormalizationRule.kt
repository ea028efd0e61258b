package org.jetbrains.intdev.utils.email.normalize

/**
 * A rewrite of an address's local part that the provider treats as the same mailbox.
 */
public enum class LocalPartNormalizationRule(public val normalization: (String) -> String) {
    /** Plus addressing: "john+news" is "john". */
    ADDRESSING_SYMBOL_PLUS({ it.substringBefore('+') }),

    /** Minus addressing: "john-news" is "john". */
    ADDRESSING_SYMBOL_MINUS({ it.substringBefore('-') }),

    /** Dots do not count: "j.o.hn" is "john". */
    STRIPPING_SYMBOL_DOT({ it.replace(".", "") }),

    /** Minus and dot are the same: "john-smith" is "john.smith". */
    REPLACING_MINUS_SYMBOL_TO_DOT_SYMBOL({ it.replace('-', '.') }),
}
