package dallalio.shared.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.measureTime
import org.slf4j.LoggerFactory

internal object InMemorySharedCache : SharedCache {

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Maps each id to its owner name and a latch that opens once that owner stores the value.
     */
    private val cacheOwner = ConcurrentHashMap<SharedCacheId, Pair<String, CountDownLatch>>()
    private val cacheValue = ConcurrentHashMap<SharedCacheId, Any?>()

    /**
     * Returns the stored value, otherwise waits up to 5 minutes for the owner to fill it. Throws
     * if nobody has claimed the id. A stored null counts as missing.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(id: SharedCacheId): T = cacheValue[id] as? T
        ?: cacheOwner[id]?.second?.let {
            if (!it.await(5L, TimeUnit.MINUTES))
                error("Cache value for $id was not set within 5 minutes")
            cacheValue[id] as? T
        }
        ?: error("Owner is absent for cache with id $id")

    override fun <T> fillCacheValue(id: SharedCacheId, value: () -> T, owner: String) {
        if (isOwner(id, owner)) {
            val cacheLoadTime = measureTime {
                // A null value is not stored (the map takes none): it reads as missing.
                value()?.let { cacheValue[id] = it } ?: cacheValue.remove(id)
            }
            logger.info("Value for $id was set by $owner (cache loaded in $cacheLoadTime)")
            // Released only after the value is stored, so waiters in get always find it.
            cacheOwner[id]?.second?.countDown()
        } else {
            val ownerMessage = cacheOwner[id]?.first?.let { "while owned by $it" } ?: "without owner"
            error("Attempt to set cache value for $id from $owner $ownerMessage")
        }
    }

    override fun isOwner(id: SharedCacheId, owner: String): Boolean = cacheOwner[id]?.first == owner

    override fun tryOwnCache(id: SharedCacheId, owner: String, body: () -> Unit): Boolean {
        // Set owner of cache holding to exclusive processing. Only the first claimant runs body,
        // once its ownership is recorded, so body may fill the value and readers wait for it.
        if (cacheOwner.putIfAbsent(id, owner to CountDownLatch(1)) == null) body()
        return isOwner(id, owner)
    }
}
