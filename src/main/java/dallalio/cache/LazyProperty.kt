/*
 * Provides a read-only property delegate that computes its value from the owning object and only
 * caches it once initialize stores it; reset clears the cache.
 */
package dallalio.cache

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyProperty<R, T>(val eval: (R) -> T) : ReadOnlyProperty<R, T> {
    private var cachedValue: T? = null

    // Only values stored by initialize are cached; otherwise eval runs on every read.
    @Synchronized
    override fun getValue(thisRef: R, property: KProperty<*>): T = with(cachedValue) {
        if (this == null) {
            eval(thisRef)
        } else {
            this
        }
    }

    /**
     * All three members synchronize on the delegate, so initialize, reset and reads cannot
     * interleave.
     */
    @Synchronized
    fun initialize(instance: R) {
        // A null result from eval is never kept, so later initialize calls rerun eval.
        if (cachedValue == null) {
            cachedValue = eval(instance)
        }
    }

    @Synchronized
    fun reset() {
        cachedValue = null
    }
}
