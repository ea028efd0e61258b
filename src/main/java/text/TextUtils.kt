package text

/**
 * Removes characters not allowed in XML text, keeping newline, tab & CR
 */
fun removeControlChars(s: String): String = buildString {
    // Surrogate chars fall outside every kept range, so characters above U+FFFF are dropped.
    for (c in s) {
        if (c == '\n' || c == '\t' || c == '\r' ||
            c in '\u0020'..'\uD7FF' ||
            c in '\uE000'..'\uFFFD'
        ) {
            append(c)
        }
    }
}

/**
 * Empty or whitespace-only input gives null.
 */
fun String.trimToNull(): String? =
    trim().let {
        if (it.isBlank()) null else it
    }
