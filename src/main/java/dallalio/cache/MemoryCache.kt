package dallalio.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MemoryCache<K : Any, V : Any> {

  // Read without locking first; the synchronized map is the authoritative copy.
  private val fastMap = ConcurrentHashMap<K, V>()
  private val map = HashMap<K, V>()
  private val values = CopyOnWriteArrayList<V>()

  fun containsKey(key: K): Boolean {
    if (fastMap.containsKey(key)) {
      return true
    }
    synchronized(map) {
      return map.containsKey(key)
    }
  }

  operator fun get(key: K): V? = fastMap[key] ?: synchronized(map) { map[key] }

  /**
   * Returns the value previously mapped to key, or null if there was none.
   */
  fun put(key: K, value: V): V? = synchronized(map) {
    map.put(key, value).also {
      fastMap.put(key, value)
      values.add(value)
    }
  }

  /**
   * defaultValue() runs under the lock, so it runs at most once per key, but a slow defaultValue
   * blocks every other locked call.
   */
  fun getOrPut(key: K, defaultValue: () -> V): V = synchronized(map) {
    if (key in map) return map[key]!!
    val value = defaultValue()
    map[key] = value
    fastMap[key] = value
    values.add(value)
    value
  }

  /**
   * This list keeps every value ever stored, including values later replaced by put for the same
   * key.
   */
  fun getValues(): List<V> = values
}
