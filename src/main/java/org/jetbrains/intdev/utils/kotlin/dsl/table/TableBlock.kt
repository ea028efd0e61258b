/*
 * Writes delimited lines to the appendable, escaping each value and ending every line with the
 * separator; a row comes from the subclass's createRow and then renders itself.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table

abstract class TableBlock(
    private val tableContext: TableContext,
    private val appendable: Appendable
) {
    fun header(values: List<String>) {
        values.joinTo(appendable, tableContext.delimiter, "", tableContext.lineSeparator) {
            tableContext.escapeFunc(it)
        }
    }

    fun row(values: List<String>) {
        createRow(values)
            .render(tableContext, appendable)
    }

    protected abstract fun createRow(values: List<String>): TableRow
}
