/*
 * Delimiter, line terminator and escape function used to format every table line.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table

data class TableContext(
    val delimiter: String,
    val lineSeparator: String,
    val escapeFunc: (String) -> String
)
