/*
 * Builds TreeMap-backed NavigableMaps, ordered by the keys' natural ordering, from pairs or an
 * existing map.
 */
package app.collections

import java.util.NavigableMap
import java.util.TreeMap

@JvmName("pairsToSortedMap")
fun <K : Comparable<K>, V> toSortedMap(vararg pairs: Pair<K, V>): NavigableMap<K, V> {
    val map = TreeMap<K, V>()
    // Later pairs with an equal key overwrite earlier values.
    pairs.toMap(map)
    return map
}

fun <K : Comparable<K>, V> Map<out K, V>.toSortedMap(): NavigableMap<K, V> {
    return TreeMap(this)
}
