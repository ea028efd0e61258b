/*
 * Reads a key from a parsed TOML document and passes its text to the deserializer; a missing key
 * yields null, so the chain moves on to the next provider.
 */
package org.jetbrains.intdev.utils.kotlin.config

import kotlin.reflect.KClass
import org.tomlj.TomlArray
import org.tomlj.TomlParseResult

/**
 * Configuration provider, that extracts values
 * from TOML configuration file.
 */
class TomlConfigProvider(
    private val client: TomlParseResult,
    val valueDeserializer: (KClass<*>, String) -> Any?
) : ConfigProvider({ klass, key ->
    when (val value = client.get(key)) {
        null -> null
        is TomlArray -> when {
            // Arrays ignore the requested class: the element type is chosen from the array's
            // content, checking booleans first, and the result is a List.
            value.containsBooleans() -> value.toList().map { valueDeserializer(Boolean::class, it.toString()) }
            value.containsDoubles() -> value.toList().map { valueDeserializer(Double::class, it.toString()) }
            value.containsLongs() -> value.toList().map { valueDeserializer(Long::class, it.toString()) }
            value.containsStrings() -> value.toList().map { valueDeserializer(String::class, it.toString()) }
            else -> value.toList().map { valueDeserializer(String::class, it.toString()) }
        }
        else -> valueDeserializer(klass, value.toString())
    }
})
