/*
 * Builds CaseInsensitiveMap results from maps and iterables, and filters or remaps such maps by
 * their entries.
 */
package dallalio.cache

fun <V> Map<String, V>.toCache() = CaseInsensitiveMap(this)

/**
 * A key that is already present is overwritten by the later element.
 */
fun <T, V> Iterable<T>.associateToCache(transform: (T) -> Pair<String, V>): CaseInsensitiveMap<V> {
  return CaseInsensitiveMap<V>().apply {
    for (element in this@associateToCache) {
      val (key, value) = transform(element)
      put(key, value)
    }
  }
}

fun <T> Iterable<T>.groupByToCache(
  keySelector: (T) -> String
): CaseInsensitiveMap<MutableList<T>> {
  val destination = CaseInsensitiveMap<MutableList<T>>()
  for (element in this) {
    val key = keySelector(element)
    // The list is created and stored on a key's first occurrence, so each group keeps its elements
    // in input order.
    val list = destination.get(key) ?: ArrayList<T>().also { destination.put(key, it) }
    list.add(element)
  }
  return destination
}

fun <V, R> CaseInsensitiveMap<V>.mapEntries(transform: (Map.Entry<String, V>) -> R): CaseInsensitiveMap<R> {
  // Keys are kept as they are, and the transform receives the whole entry rather than just the
  // value.
  return entries().associateToCache { it.key to transform(it) }
}

fun <V> CaseInsensitiveMap<V>.filterValues(predicate: (V) -> Boolean): CaseInsensitiveMap<V> {
  return CaseInsensitiveMap<V>().apply {
    this@filterValues.entries().forEach {
      if (predicate(it.value)) put(it.key, it.value)
    }
  }
}
