package app.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DualIndexCache<K : Any, V : Any> {
  // Read without locking; written only while holding the lock of syncMap.
  private val unsyncMap: MutableMap<K, V> = ConcurrentHashMap()
  private val syncMap = HashMap<K, V>()
  private val values = CopyOnWriteArrayList<V>()

  /**
   * Checks the unlocked map first and takes the lock only on a miss.
   */
  fun containsKey(key: K) = key in unsyncMap || synchronized(syncMap) { key in syncMap }
  operator fun get(key: K) = unsyncMap[key] ?: synchronized(syncMap) { syncMap[key] }
  fun put(key: K, value: V) = synchronized(syncMap) {
    val oldValue = syncMap.put(key, value)
    unsyncMap[key] = value
    if (oldValue != null) values -= oldValue
    values += value
    oldValue
  }

  /**
   * defaultValue runs under the lock and only when the key is missing.
   */
  fun getOrPut(key: K, defaultValue: () -> V) = synchronized(syncMap) {
    syncMap.getOrPut(key) { defaultValue().also {
      unsyncMap[key] = it
      values += it
    }}
  }

  fun getValues(): List<V> = values
}
