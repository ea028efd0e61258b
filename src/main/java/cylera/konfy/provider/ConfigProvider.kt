/*
 * Extends the base provider with PropertyProvider, a delegate that reads one setting through the
 * provider's fetch function every time it is accessed.
 */
package cylera.konfy.provider

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import org.jetbrains.intdev.utils.kotlin.config.ConfigProvider as BaseConfigProvider

abstract class ConfigProvider(fetch: (KClass<*>, String) -> Any?) : BaseConfigProvider(fetch) {
    /**
     * A setting read on each access: the provider's value of class R passed through the converter,
     * else the default.
     */
    class PropertyProvider<T, R : Any>(
        private val provider: ConfigProvider,
        private val key: String,
        private val default: T?,
        private val converter: (R) -> T,
        private val klass: KClass<R>
    ) : ReadOnlyProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // The raw value is cast to R and passed to the converter; a missing value skips the
            // converter, and a null from the converter also falls back to the default.
            val value = (provider.get(key, klass, null as Any?) as R?)?.let(converter) ?: default
            // A null result is allowed only when the delegated property's type is nullable;
            // otherwise the read throws IllegalStateException naming the key.
            check(value != null || property.returnType.isMarkedNullable) { "Setting \"$key\" is not set" }
            return value as T
        }
    }
}
