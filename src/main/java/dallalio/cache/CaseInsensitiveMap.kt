/*
 * Wraps a HashMap whose keys are stored lowercased, so every lookup, insert and removal lowercases
 * its key first, and keys differing only in case share one entry.
 */
package dallalio.cache

class CaseInsensitiveMap<V>() {
    private val map = HashMap<String, V>()

    constructor(mapOrig: Map<String, V>) : this() {
        for ((k, v) in mapOrig) {
            val keyLower = k.lowercase()
            // Two source keys that lowercase to the same string make construction fail with
            // IllegalStateException instead of silently keeping one value.
            check(this.map.put(keyLower, v) == null) { "Duplicated key '$keyLower', can't build case insensitive map" }
        }
    }

    operator fun get(key: String): V? = map[key.lowercase()]
    fun containsKey(key: String): Boolean = map.containsKey(key.lowercase())
    fun size(): Int = map.size
    fun isEmpty(): Boolean = map.isEmpty()
    fun toMap(): Map<String, V> = map.toMap()
    /**
     * Keys and entries expose the lowercased spelling, not the caller's original casing.
     */
    fun keys(): Set<String> = map.keys
    fun values(): Collection<V> = map.values
    fun entries(): Set<Map.Entry<String, V>> = map.entries
    fun put(key: String, value: V): V? = map.put(key.lowercase(), value)
    /**
     * A stored null value counts as absent, so defaultValue runs again and overwrites it.
     */
    inline fun getOrPut(key: String, defaultValue: () -> V): V = get(key) ?: defaultValue().also { put(key, it) }
    fun remove(key: String): V? = map.remove(key.lowercase())
    fun clear() = map.clear()

    companion object {
        fun <V> empty(): CaseInsensitiveMap<V> = emptyMap<String, V>().toCache()
    }
}
