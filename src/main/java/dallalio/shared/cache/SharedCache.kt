/*
 * Defines a cache keyed by SharedCacheId, in which a named owner claims an id with tryOwnCache and
 * fills its value for get to return. instance resolves the implementation once, from JNDI or else
 * from the in-memory object.
 */
package dallalio.shared.cache

import javax.naming.InitialContext
import org.slf4j.LoggerFactory

interface SharedCache {
    fun <T : Any> get(id: SharedCacheId): T

    @Throws(IllegalStateException::class)
    fun <T> fillCacheValue(id: SharedCacheId, value: () -> T, owner: String)
    fun isOwner(id: SharedCacheId, owner: String): Boolean
    fun tryOwnCache(id: SharedCacheId, owner: String, body: () -> Unit): Boolean

    companion object {
        private val logger = LoggerFactory.getLogger(SharedCache::class.java)

        private const val sharedCacheJndiName = "java:comp/env/shared/Cache"

        val instance: SharedCache by lazy {
            try {
                InitialContext()
                    .lookup(sharedCacheJndiName)
                    .let { it as? SharedCache }
                    ?.also { logger.warn("SharedCache resolved from $sharedCacheJndiName") }
            } catch (_: Exception) {
                // A failed lookup and a bound object that is not a SharedCache both fall back to
                // the in-memory cache.
                null
            } ?: InMemorySharedCache.also { logger.warn("SharedCache was not resolved from jndi, fallback will be used") }
        }
    }
}
