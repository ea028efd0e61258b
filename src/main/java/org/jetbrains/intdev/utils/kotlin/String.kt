/*
 * Trims a string, returning null when only whitespace remains.
 */
package org.jetbrains.intdev.utils.kotlin

fun String.trimToNull(): String? =
  trim().let { if (it.isNotBlank()) it else null }
