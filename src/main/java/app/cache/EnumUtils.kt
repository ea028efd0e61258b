/*
 * Finds the first enum constant whose name matches the trimmed input, ignoring case.
 */
package app.cache

import org.jetbrains.intdev.utils.kotlin.trimToNull

inline fun <reified T: Enum<T>> findEnumIgnoreCase(name: String): T? {
  val trimmed = name.trimToNull() ?: return null
  return enumValues<T>().firstOrNull { it.name.equals(trimmed, true) }
}
