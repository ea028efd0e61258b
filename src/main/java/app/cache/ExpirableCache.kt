/*
 * Provides a property delegate whose value comes from eval and is recomputed on a shared scheduled
 * pool, first after initialDelay and then timeout after each run ends. A read returns the stored
 * value, or loads it synchronously under the cache's lock when nothing is stored. A failed eval is
 * logged and keeps the previous value, or installs fallback if nothing is stored.
 */
package app.cache

import dallalio.tracing.TransactionCategory
import dallalio.tracing.TransactionTracer
import org.jetbrains.intdev.utils.di.AutoDestroy
import org.jetbrains.intdev.utils.di.Priority
import org.jetbrains.intdev.utils.kotlin.thread.ExecutorServiceWrapperWithExceptionLogger
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.shutdownGracefully
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0

open class ExpirableCache<T>(
    private val name: String,
    timeout: Duration,
    initialDelay: Duration = timeout,
    private val fallback: T? = null,
    useNewRelicTrace: Boolean,
    private val eval: () -> T,
) : ReadOnlyProperty<Any?, T> {
    companion object CacheManager : AutoDestroy(Priority.OTHER) {
        private val executor: ExecutorServiceWrapperWithExceptionLogger =
            Executors.newScheduledThreadPool(3,
                namedFactory("expirable-cache-updater", true)).withExceptionLogger()

        /**
         * Wraps the refresh in a transaction trace named after the cache when tracing is
         * requested.
         */
        private fun runScheduled(useNewRelicTrace: Boolean, cache: ExpirableCache<*>) {
            if (useNewRelicTrace) TransactionTracer.trace("[cache] ${cache.name}", TransactionCategory.ExpirableCache) {
                cache.refresh()
            }
            else cache.refresh()
        }

        override fun destroy() = executor.shutdownGracefully()

        /**
         * The cast throws unless the property's delegate is an ExpirableCache.
         */
        fun <T> invalidate(cache: KProperty0<T>) = (delegateOf(cache) as ExpirableCache<*>).invalidate()

        fun <T> refresh(cache: KProperty0<T>) = (delegateOf(cache) as ExpirableCache<*>).refresh()
    }

    protected open val store: CacheStore<T> = AtomicCacheStore()

    init {
        // Each instance registers itself with the shared pool as it is constructed. With a fixed
        // delay, the next run waits timeout after the previous refresh finishes.
        executor.scheduleWithFixedDelay({ runScheduled(useNewRelicTrace, this) }, initialDelay.millis, timeout.millis, TimeUnit.MILLISECONDS)
    }

    class AtomicCacheStore<T> : CacheStore<T> {
        private val ref = AtomicReference<T?>(null)

        override var value: T?
            get() = ref.get()
            set(value) = ref.set(value)
    }

    interface CacheStore<T> {
        var value: T?
    }

    private fun updateValue(): T? {
        return try {
            val newValue = eval()
            store.value = newValue
            newValue
        }
        catch (e: Throwable) {
            logger().error("Error updating cache: $name", e)
            // Keeps the existing value if there is one, or else stores and returns fallback, which
            // stays null when none was given.
            synchronized(store) {
                store.value ?: fallback?.also { store.value = it }
            }
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return store.value
                ?: synchronized(this) {
                    store.value ?: updateValue() ?: error("Can't load value for Expirable Cache $name")
                }
    }

    /**
     * Clears the value, so the next read loads it synchronously unless the scheduler refills it
     * first.
     */
    fun invalidate() {
        store.value = null
    }

    fun refresh() {
        synchronized(this) {
            updateValue()
        }
    }

}
