/*
 * Writes its values as one escaped, delimiter-joined line ending with the context's line
 * separator.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table

abstract class TableRow(private val values: List<String>) {
    fun render(tableContext: TableContext, appendable: Appendable) {
        values.joinTo(appendable, tableContext.delimiter, "", tableContext.lineSeparator) {
            tableContext.escapeFunc(it)
        }
    }
}
