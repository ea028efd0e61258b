/*
 * Extracts email addresses from free text with a regex plus a caller-supplied validity check, and
 * strips stacked reply/forward style prefixes from subjects. emailThreadId combines both: it sums
 * the hash codes of the cleaned sender, recipient, subject and distinct CC addresses, and renders
 * the sum as hex.
 */
package org.jetbrains.intdev.utils.email

import org.jetbrains.intdev.utils.kotlin.trimToNull

const val EMAIL_PATTERN = "[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]"
val EMAIL_PATTERN_REGEX = Regex(EMAIL_PATTERN)

/**
 * Builds an id shared by emails with the same participants and subject
 */
fun emailThreadId(from: String, to: String, cc: List<String>, subject: String, validateAddress: (String) -> Boolean): String {
    // Addition makes the id ignore CC order and duplicates, and swapping from and to gives the
    // same id. An overflowing sum wraps, and a negative sum prints as eight hex digits.
    return Integer.toHexString(sequenceOf(
        from.sanitizeAddress(validateAddress).hashCode(),
        to.sanitizeAddress(validateAddress).hashCode(),
        subject.sanitizeSubject().hashCode(),
        cc.mapNotNull {
            // CC entries with no valid address are dropped here, so they never affect the id.
            it.sanitizeAddress(validateAddress).trimToNull()
        }.distinct().sumOf { it.hashCode() }
    ).sum())
}

fun String.sanitizeAddress(validateAddress: (String) -> Boolean): String {
    return trimToNull()
        ?.let { EMAIL_PATTERN_REGEX.findAll(it) }
        .orEmpty()
        .asSequence()
        .map { it.value.trim() }
        .firstOrNull { it.isNotEmpty() && validateAddress(it) }
        .orEmpty()
}

fun String.sanitizeAddressToLowerCase(validateAddress: (String) -> Boolean): String {
    val sanitized = sanitizeAddress(validateAddress).lowercase()
    // Throws IllegalStateException when no valid address could be extracted.
    check(sanitized.isNotEmpty()) { "Invalid email: $this" }
    return sanitized
}

fun String.sanitizeSubject(): String {
    var sanitizedSubject = trim()

    // The lookup runs again after each strip and stops once no prefix matches, ignoring case, so
    // "Re: FWD: Hello" becomes "Hello".
    generateSequence { replyPrefixes.firstOrNull { sanitizedSubject.startsWith(it, ignoreCase = true) } }
        .forEach { prefix ->
            sanitizedSubject = sanitizedSubject.substring(prefix.length).trim()
        }

    return sanitizedSubject
}

val replyPrefixes = setOf(
    "RE:",
    "FWD:",
    "FW:",
    "RV:",
    "ENC:",
    "AW:",
    "WG:",
    "Antwort:",
    "R:",
    "I:",
    "Odp:",
    "Pd:",
    "SV:",
    "VS:",
    "VL:",
    "VB:",
    "FS:",
    "REF:",
    "TR:",
    "回复:",
    "转发:",
    "回覆:",
    "轉寄:",
    "На:",
    "Update:",
    "[EXT]",
    "[EXTERNAL]",
    "[BULK]",
    "[Examplesoft SANDBOX]",
    "[Examplesoft]",
    "Examplesoft:",
    "[Request received]",
    "Request received:",
    "We are Solving ticket:",
    "Pending request:",
    "Notice before the due date -",
    "Please reply here instead |",
    "Please reply here instead",
)
