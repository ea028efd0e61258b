/*
 * Builds lazy holders: a LazyValue from a fixed value or a supplier, and an unsynchronized
 * standard Lazy.
 */
package app.cache

import kotlin.LazyThreadSafetyMode

fun <V> constant(value: V) = LazyValue { value }

fun <V> deferred(lazyInitial: () -> V) = LazyValue(lazyInitial)

/**
 * [LazyThreadSafetyMode.NONE]
 */
fun <T> lazyOf(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
