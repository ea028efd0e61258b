/*
 * Holds CSV output settings; defaults() gives comma, newline and escaping enabled.
 */
package csv

data class CSVContext(
    val delimiter: Char,
    val lineSeparator: String,
    val isEscapeValues: Boolean
) {
    companion object {
        fun defaults() = CSVContext(',', "\n", true)
    }
}
