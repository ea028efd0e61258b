/*
 * Generic extension functions over maps and lists that build new collections, except poll, which
 * removes from the front of a mutable list.
 */
package org.jetbrains.intdev.utils.kotlin.collection

import org.jetbrains.intdev.utils.kotlin.ifTrue

/**
 * When values repeat, the key of the last such entry wins.
 */
public fun <T, E> Map<T, E>.reverse(): Map<E, T> = entries.associate { it.value to it.key }

/**
 * Example: [[1,2],[3]] gives [[1,3],[2,3]]; any empty inner list makes the result empty.
 */
public fun <T> List<List<T>>.decarteMult(): List<List<T>> =
    if (isEmpty()) emptyList()
    else decarteMultRec(this, listOf())

public fun <T> MutableList<T>.poll(): T? = (size > 0).ifTrue { removeAt(0) }

public inline fun <T, E> Iterable<T>.firstNotNull(func: T.() -> E?): E? {
    for (el in this) func(el)?.let { return it }
    return null
}

/**
 * Reorders this list to follow the order of keys in collection; elements sharing a key keep only
 * the last, and getValue throws for a key with no element.
 */
public inline fun <T, E> List<E>.inlineWith(collection: List<T>, getter: E.() -> T): List<E> {
    require(size == collection.size)
    val map = associateBy { it.getter() }
    return collection.map { map.getValue(it) }
}

// Cartesian product: each element of the first list is prepended to every combination of the remaining lists
private fun <T> decarteMultRec(lists: List<List<T>>, currentList: List<T>): List<List<T>> = if (lists.size != 1) {
    val rest = decarteMultRec(lists.drop(1), currentList)
    val newResult = mutableListOf<List<T>>()
    for (element in lists.first()) {
        for (item in rest) {
            newResult += listOf(element) + item
        }
    }
    newResult
} else {
    lists.first().map { listOf(it) }.toMutableList()
}
