/*
 * Builds per-thread property delegates from a fixed value or a supplier, and creates an
 * unsynchronized lazy value.
 */
package dallalio.cache

fun <V : Any> valueCache(value: V) = ThreadLocalProperty { value }
fun <V : Any> lazyCache(lazyInitial: () -> V) = ThreadLocalProperty(lazyInitial)

fun <T> lazyOf(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
