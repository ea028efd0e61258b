/*
 * A thread-safe, resettable lazy delegate. The value is computed from the owning object on first
 * read or through initialize, and reset clears it so that the next read recomputes it.
 */
package app.cache

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ResettableLazy<R, T>(val eval: (R) -> T) : ReadOnlyProperty<R, T> {

  private var cachedValue: T? = null

  /**
   * eval runs under the instance lock. A null result is not cached, so eval runs again on every
   * later read.
   */
  @Synchronized override fun getValue(thisRef: R, property: KProperty<*>): T = cachedValue ?: eval(thisRef).also { cachedValue = it }

  @Synchronized fun initialize(instance: R) {
    if (cachedValue == null) {
      cachedValue = eval(instance)
    }
  }

  @Synchronized fun reset() {
    cachedValue = null
  }
}
