/*
 * Splits CSV text into rows of fields, honoring quoted sections, doubled quotes and CRLF line
 * ends, and can key each data row by the header row's names.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table.csv

fun CharSequence.parseCSV(dropHead: Boolean): List<List<String>> {
    var isEscaped = false
    var skipNext = false
    val result = mutableListOf<List<String>>()
    val line = mutableListOf<String>()
    val field = mutableListOf<Char>()

    fun flushField() {
        line.add(String(field.toCharArray()))
        field.clear()
    }

    fun flushLine() {
        flushField()
        result.add(line.toList())
        line.clear()
    }

    for (i in 0 until length) {
        val c = this[i]
        when {
            // Consumes the second character of a doubled quote or a CRLF pair.
            skipNext -> skipNext = false

            c == '"' && !isEscaped -> isEscaped = true
            // Only reached inside quotes: for "a""b" the doubled quote adds a single quote, so the
            // field becomes a"b.
            c == '"' && i + 1 < length && this[i + 1] == '"' -> {
                field.add('"')
                skipNext = true
            }
            c == '"' -> isEscaped = false

            c == ',' && !isEscaped -> flushField()

            c == '\n' && !isEscaped -> flushLine()

            c == '\r' && !isEscaped && i + 1 < length && this[i + 1] == '\n' -> {
                flushLine()
                skipNext = true
            }

            else -> field.add(c)
        }
    }

    // Flushes a final line that has no trailing newline; empty input yields no rows.
    if (isNotEmpty() && last() != '\n') {
        flushLine()
    }

    return if (dropHead) {
        result.drop(1)
    } else result
}

fun CharSequence.parseCSVAsMappedValues(fields: List<String> = emptyList()): List<Map<String, String>> {
    // The first row supplies the keys; with a nonempty fields list, only the columns named there
    // are kept.
    val (head, report) = parseCSV(false).run { this[0] to drop(1) }
    return report.map { row ->
        row.mapIndexedNotNull { i, s -> (head[i] to s).takeIf { fields.isEmpty() || fields.contains(head[i]) } }
            .toMap()
    }
}
