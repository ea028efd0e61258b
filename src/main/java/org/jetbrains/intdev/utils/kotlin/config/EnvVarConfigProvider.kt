package org.jetbrains.intdev.utils.kotlin.config

import kotlin.reflect.KClass
import org.jetbrains.intdev.utils.kotlin.trimToNull

/**
 * Config provider, that extracts data
 * from environment variables.
 */
class EnvVarConfigProvider(
    val valueDeserializer: (KClass<*>, String) -> Any?
) : ConfigProvider({ klass, key ->
    System.getenv(key)?.trimToNull()?.let { valueDeserializer(klass, it) }
})
