/*
 * Tests the ownership protocol of SharedCache. One caller name claims an id and alone may fill it.
 * get fails at once on an id nobody owns, but blocks on an owned, unfilled id until the owner
 * fills it. A null fill wakes waiting readers with a failure instead of a value.
 */
package libs

import dallalio.shared.cache.SharedCache
import dallalio.shared.cache.SharedCacheId
import java.util.concurrent.CompletableFuture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SharedCacheTest {
    @Test
    fun `the owner fills the cache while a reader waits, others may not`() {
        val cache = SharedCache.instance
        val id = SharedCacheId.FileNameBasedId("shared-cache-test")
        // No one owns this id yet, so get fails instead of waiting.
        assertThrows<IllegalStateException> { cache.get<String>(id) }
        assertTrue(cache.tryOwnCache(id, "owner") {})
        // Ownership is exclusive: a second name is refused while the first holds the id.
        assertFalse(cache.tryOwnCache(id, "other") {})
        val reader = CompletableFuture.supplyAsync { cache.get<String>(id) }
        // Gives the reader time to start waiting. isDone being false shows that get blocks until
        // the owner fills the value.
        Thread.sleep(200)
        assertFalse(reader.isDone)
        // Only the owning name may fill the value.
        assertThrows<IllegalStateException> { cache.fillCacheValue(id, { "x" }, "other") }
        cache.fillCacheValue(id, { "value" }, "owner")
        assertEquals("value", reader.get())

        val filledByOwner = SharedCacheId.FileNameBasedId("shared-cache-test-filled")
        // The block passed to tryOwnCache may fill the value itself, so it is readable as soon as
        // the call returns.
        assertTrue(cache.tryOwnCache(filledByOwner, "owner") { cache.fillCacheValue(filledByOwner, { "loaded" }, "owner") })
        assertEquals("loaded", cache.get<String>(filledByOwner))

        val empty = SharedCacheId.FileNameBasedId("shared-cache-test-empty")
        assertTrue(cache.tryOwnCache(empty, "owner") {})
        val waiting = CompletableFuture.supplyAsync { runCatching { cache.get<String>(empty) } }
        cache.fillCacheValue(empty, { null }, "owner")
        // The five-second bound keeps the test from hanging if the waiting reader is never woken.
        assertTrue(waiting.get(5, java.util.concurrent.TimeUnit.SECONDS).isFailure, "a null value reads as missing, without waiting")
    }
}
