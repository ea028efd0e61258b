/*
 * Serves a value as a read-only property delegate and recomputes it with eval every timeout on one
 * daemon thread that all instances share, so reads get the last stored result.
 */
package dallalio.utils

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.joda.time.Duration

class ExpireableCache<T>(val timeout: Duration, val eval: ()->T): ReadOnlyProperty<Any?, T> {
    companion object {
        private val defaultFactory = Executors.defaultThreadFactory()
        val scheduler = Executors.newSingleThreadScheduledExecutor {
            defaultFactory.newThread(it).apply {
                name = "Expirable Cache Updater"
                isDaemon = true
            }
        }
    }

    val cached = AtomicReference<T>(null)

    // Refreshes the cached value periodically in the background
    init {
        // The first refresh runs one timeout after construction; if eval throws, the previous
        // value stays.
        scheduler.scheduleWithFixedDelay({
            try {
                cached.set(eval())
            } catch (e: Throwable) {
                logger.error("Error updating cache", e)
            }
        }, timeout.millis, timeout.millis, TimeUnit.MILLISECONDS)
    }

    /**
     * While nothing is stored (or eval returned null), each read runs eval on the caller's thread
     * and stores the result, so concurrent readers may each run it.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = cached.get().let {
        it ?: eval().also { cached.set(it) }
    }
}
