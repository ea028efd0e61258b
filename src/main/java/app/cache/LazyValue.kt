/*
 * Backs a property with a ThreadLocal, so each thread gets its own value from init on its first
 * read, and a write changes only the calling thread's value.
 */
package app.cache

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Object is thread-safe
 */
class LazyValue<V>(init: () -> V): ReadWriteProperty<Any, V> {
    private val local = ThreadLocal.withInitial(init)

    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        return local.get()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: V) {
        local.set(value)
    }
}
