/*
 * Runs body on a new CsvBlock over this appendable and returns that block.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.table.csv

fun Appendable.csv(body: CsvBlock.() -> Unit) = CsvBlock(this).apply(body)
