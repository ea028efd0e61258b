package org.jetbrains.intdev.utils.kotlin.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.jvmErasure

/**
 * Chain of configuration providers.
 * It is logically equal to simple Map<String, Any?>, but can
 * extract values from external or user defined sources.
 */
class ConfigChain(private val providers: List<ConfigProvider>) {
    /**
     * Holds every delegate created through provided() so reset() can reach them; entries are never
     * removed.
     */
    private val properties = hashSetOf<PropertyProvider<*, *>>()

    constructor(vararg providers: ConfigProvider) : this(providers.toList())

    /**
     * Use value from config provider lazily.
     * Value evaluates once, and cached in property.
     * You can specify additional key,
     * that will be used for lookup. If no
     * key provided, variable name will be used
     * as config key.
     */
    fun <R, N> provided(key: String? = null, default: N? = null): ReadOnlyProperty<R, N?> = PropertyProvider(key, default)

    /**
     * Returns value for the given key.
     * Tries to extract value, starting from
     * first provider and goes down.
     * Returns null if no value found.
     */
    inline fun <reified N : Any> get(key: String, default: N? = null): N? = get(key, N::class, default)

    /**
     * Returns value for the given key.
     * Tries to extract value, starting from
     * first provider and goes down.
     * Returns null if no value found.
     */
    fun <N> get(key: String, klass: KClass<*>, default: N? = null): N? {
        // Providers are queried in list order and the first non-null value wins, so earlier
        // providers override later ones; later providers are not queried once one answers.
        return providers.asSequence()
            .map { it.get(key, klass, default) }
            .firstOrNull { it != null }
    }

    /**
     * Resets (unwraps) value of each lazy property
     * inside this providers chain.
     */
    fun reset() {
        properties.forEach { it.reset() }
    }

    @Suppress("INLINE_CLASS_CAN_BE_USED", "unused")
    inner class PropertyProvider<R, N>(
        private val key: String?,
        private val default: N?
    ) : ReadOnlyProperty<R, N?> {

        /**
         * Without a lock, two threads reading at once may both run the lookup; each stores its own
         * result.
         */
        @Volatile
        private var isCached = false

        @Volatile
        private var cache: N? = null

        override fun getValue(thisRef: R, property: KProperty<*>): N? {
            // Without an explicit key, the Kotlin property name is the lookup key.
            val key = key ?: property.name
            return if (isCached) {
                cache
            } else {
                // jvmErasure drops type arguments, so a List<Long> property is looked up with
                // plain List.
                val returned = get(key, property.returnType.jvmErasure, default)
                cache = returned
                isCached = true

                if (!property.returnType.isMarkedNullable && cache == null) {
                    throw IllegalStateException("Not found key $key in provider chain, but property was not nullable.")
                } else {
                    cache
                }
            }
        }

        fun reset() {
            isCached = false
            cache = null
        }

        // Registers the property so that reset() on the chain reaches it
        init {
            properties.add(this)
        }
    }
}
