/*
 * Property delegate that gives each thread its own value, which init creates on that thread's
 * first read.
 */
package dallalio.cache

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThreadLocalProperty<V : Any>(init: () -> V) : ReadWriteProperty<Any, V> {

  private val threadLocal = ThreadLocal.withInitial { init() }

  override fun getValue(thisRef: Any, property: KProperty<*>) = threadLocal.get()

  /**
   * Replaces only the calling thread's value, and other threads keep theirs.
   */
  override fun setValue(thisRef: Any, property: KProperty<*>, value: V) = threadLocal.set(value)

}
