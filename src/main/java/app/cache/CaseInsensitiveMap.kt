/*
 * Wraps a HashMap keyed by lowercased strings, so lookups, puts and removals ignore letter case. A
 * second set records keys that have been tracked, and contains and getOrPut consult that set
 * instead of the map.
 */
package app.cache

class CaseInsensitiveMap<V : Any> {
    /**
     * Holds each value under the lowercase form of its key, so "Foo" and "FOO" share one entry.
     */
    private val map = HashMap<String, V>()
    /**
     * Holds the lowercased keys that were set or requested through getOrPut, and it can contain
     * keys with no map entry.
     */
    private val keys = HashSet<String>()

    companion object Factory {
        inline fun <V : Any> empty(): CaseInsensitiveMap<V> = CaseInsensitiveMap(mapOf())
    }

    operator fun get(key: String) = map[key.lowercase()]

    fun getOrThrow(key: String) = map.getValue(key.lowercase())

    fun put(key: String, value: V): V? = set(key, value)

    fun contains(key: String) = isTracked(key)

    fun isTracked(key: String) = key.lowercase() in keys

    val size get() = map.size

    fun isEmpty() = map.isEmpty()

    fun toMap(): Map<String, V> = map.toMap()

    /**
     * Returns the map's live key view, so the keys come back lowercased.
     */
    val keySet get(): Set<String> = map.keys

    val values get(): Collection<V> = map.values

    val entries get(): Set<Map.Entry<String, V>> = map.entries

    operator fun set(key: String, value: V): V? {
        val keyLc = key.lowercase()
        keys.add(keyLc)
        return map.put(keyLc, value)
    }

    fun putAll(list: Map<String, V>) {
        list.forEach {
            keys.add(it.key.lowercase())
            this.map[it.key.lowercase()] = it.value
        }
    }

    /**
     * Runs defaultValue only for keys not yet tracked, and marks the key as tracked before that
     * call. A default that returns null is therefore not retried, and later calls return null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R : V> getOrPut(key: String, defaultValue: () -> R?): R? {
        val value = get(key)
        return if (isTracked(key)) value as R?
        else {
            keys.add(key.lowercase())
            defaultValue()?.also { this[key] = it }
        }
    }

    fun remove(key: String): V? {
        val keyLc = key.lowercase()
        keys.remove(keyLc)
        return map.remove(keyLc)
    }

    fun clear() {
        keys.clear()
        map.clear()
    }

    constructor()

    /**
     * Throws when two keys collide once lowercased, e.g. "Id" and "ID". The second set returns the
     * first value, which triggers the error.
     */
    constructor(mapOrig: Map<String, V>) {
        mapOrig.map {
            val prev = set(it.key.lowercase(), it.value)
            if (prev != null) error("Duplicated key '${it.key.lowercase()}', can't build case insensitive map")
        }
    }
}
