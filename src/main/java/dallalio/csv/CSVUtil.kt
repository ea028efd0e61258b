/*
 * Writes CSV rows to an Appendable: call appendCSV or appendEmptyValue once per field, then
 * appendLastCSV, which ends the row with a newline instead of a comma.
 */
package dallalio.csv

private const val QUOTE = "\""
private const val ESCAPED_QUOTE = "\"\""

fun escapeCSV(value: String): String {
    // Doubling inner quotes keeps them inside the field, so a"b becomes "a""b".
    return QUOTE + value.replace(QUOTE, ESCAPED_QUOTE) + QUOTE
}

fun Appendable.appendCSV(value: String?): Appendable {
    append(escapeCSV(value ?: ""))
    append(',')
    return this
}

fun Appendable.appendEmptyValue(count: Int = 1): Appendable {
    for (i in 0 until count) {
        appendCSV("")
    }
    return this
}

fun Appendable.appendLastCSV(value: String? = ""): Appendable {
    append(escapeCSV(value ?: ""))
    append('\n')
    return this
}
