/*
 * Maps each element to its selected value, dropping elements whose value is null.
 */
package app.collections

fun <K, V : Any> Iterable<K>.associateWith(valueSelector: (K) -> V?): Map<K, V> {
    val map = mutableMapOf<K, V>()
    for (o in this) {
        valueSelector(o)?.let { map[o] = it }
    }
    return map
}
