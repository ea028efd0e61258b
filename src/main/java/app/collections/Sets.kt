/*
 * Collects iterables into sets by ordered predicates, filtering or mapping, or reuses an existing
 * Set.
 */
package app.collections

import java.util.HashSet

/**
 * An element joins only the first accepting predicate's set; unmatched elements form one extra
 * final set.
 */
fun <T> Iterable<T>.partitionToSets(vararg predicates: (T) -> Boolean): List<Set<T>> {
    var remainder = toSet()

    return predicates.map { predicate ->
        remainder.partition(predicate)
            .also { remainder = it.second.toSet() }
            .first.toSet()
    }.toMutableList().also { it.add(remainder) }
}

/**
 * Returns the same instance when the receiver already is a Set.
 */
fun <T> Iterable<T>.asSet(): Set<T> =
    (this as? Set<T>) ?: this.toSet()

fun <T> Iterable<T>.filterToSet(predicate: (T) -> Boolean): Set<T> {
    val destination = HashSet<T>()
    for (element in this) if (predicate(element)) destination.add(element)
    return destination
}

fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> {
    val destination = HashSet<R>()
    for (item in this) destination += transform(item)
    return destination
}
