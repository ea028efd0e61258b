package app.cache

/**
 * A map keyed case-insensitively: dallalio.cache's map under the name these helpers use.
 */
typealias KeyedMap<V> = dallalio.cache.CaseInsensitiveMap<V>
