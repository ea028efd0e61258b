/*
 * Extension helpers that build KeyedMap results from plain maps and iterables, and derive new
 * KeyedMaps by transforming or filtering an existing one's entries. Each builder creates a fresh
 * KeyedMap and fills it with put, in the order the source is iterated.
 */
package app.cache

fun <V> Map<String, V>.fromMap() = KeyedMap(this)

inline fun <T, V> Iterable<T>.associate(transform: (T) -> Pair<String, V>): KeyedMap<V> {
  val result = KeyedMap<V>()
  for (element in this) {
    val (k, v) = transform(element)
    result.put(k, v)
  }
  return result
}

inline fun <T> Iterable<T>.groupBy(keySelector: (T) -> String): KeyedMap<MutableList<T>> {
  val result = KeyedMap<MutableList<T>>()
  for (t in this) {
    val k = keySelector(t)
    // The first element for a key creates and stores an empty list before adding. Later elements
    // rely on get returning that same list. For example, "ab", "ac", "b" grouped by first letter
    // give a:[ab, ac] and b:[b].
    val list = result.get(k) ?: mutableListOf<T>().also { result.put(k, it) }
    list.add(t)
  }
  return result
}

inline fun <V, R> KeyedMap<V>.mapEntries(transform: (Map.Entry<String, V>) -> R): KeyedMap<R> {
  val result = KeyedMap<R>()
  for (e in entries()) {
    result.put(e.key, transform(e))
  }
  return result
}

inline fun <V> KeyedMap<V>.filterValues(predicate: (V) -> Boolean): KeyedMap<V> {
  val result = KeyedMap<V>()
  for (e in entries()) {
    if (predicate(e.value)) {
      result.put(e.key, e.value)
    }
  }
  return result
}
