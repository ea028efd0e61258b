/*
 * Builds a table writer whose delimiter, line separator and value escaping come from CSVContext
 * defaults; escapeCSV runs only when those defaults ask for escaping.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table.csv

import csv.CSVContext
import dallalio.csv.escapeCSV
import org.jetbrains.intdev.utils.kotlin.dsl.table.TableBlock
import org.jetbrains.intdev.utils.kotlin.dsl.table.TableContext
import org.jetbrains.intdev.utils.kotlin.dsl.table.TableRow

/**
 * Writes CSV rows by the default CSV rules: comma-separated, newline-terminated, quoted values.
 */
class CsvBlock(appendable: Appendable) : TableBlock(
    CSVContext.defaults().let { TableContext(it.delimiter.toString(), it.lineSeparator, if (it.isEscapeValues) ::escapeCSV else { v -> v }) },
    appendable
) {
    // Rows add no behaviour; the empty anonymous subclass only supplies the row type.
    override fun createRow(values: List<String>): TableRow = object : TableRow(values) {}
}
