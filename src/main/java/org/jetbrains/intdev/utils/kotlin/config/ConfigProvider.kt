package org.jetbrains.intdev.utils.kotlin.config

import kotlin.reflect.KClass

/**
 * Abstract provider of configuration parameters.
 * Simple map-like abstraction.
 *
 * Note: fetching function can be different for
 * different implementations and hold any external state.
 */
abstract class ConfigProvider(val fetch: (KClass<*>, String) -> Any?) {
    /**
     * Returns value for the given key.
     */
    inline fun <reified N : Any> get(key: String, default: N? = null): N? = get(key, N::class, default)

    /**
     * Returns value for the given key,
     * or the given default if the fetching
     * function returned nothing.
     */
    fun <N> get(key: String, klass: KClass<*>, default: N? = null): N? {
        // N is erased at runtime, so this cast does not check the value's type against N.
        // Only null falls back to the default; values such as 0 or false are kept.
        return fetch(klass, key) as? N ?: default
    }
}
