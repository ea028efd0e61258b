/*
 * Finds an enum constant by trimmed name ignoring case; trimToNull giving null, or no match,
 * yields null.
 */
@file:JvmName("EnumParser")

package dallalio.cache

import org.jetbrains.intdev.utils.kotlin.trimToNull

inline fun <reified T : Enum<T>> parseEnumIgnoreCase(name: String): T? = name
    .trimToNull()
    ?.let { nameNotNull -> enumValues<T>().firstOrNull { it.name.equals(nameNotNull, true) } }
