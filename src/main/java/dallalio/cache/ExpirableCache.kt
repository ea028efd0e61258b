/*
 * Caches the result of eval as a read-only property delegate, and one shared single-thread
 * scheduler reloads it in the background. Reads check the atomic reference first and take the
 * instance lock only when it is empty. The first load and every refresh run loadValue under that
 * lock. The companion shuts the scheduler down on destroy and reaches a cache through its property
 * reference.
 */
package dallalio.cache

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import app.cache.delegateOf
import app.cache.logger
import dallalio.tracing.TransactionCategory
import dallalio.tracing.TransactionTracer
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import org.jetbrains.intdev.utils.di.AutoDestroy
import org.jetbrains.intdev.utils.di.Priority
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.shutdownGracefully
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.Duration

class ExpirableCacheWithoutArgument<T : Any>(
  val name: String,
  val timeout: Duration,
  val fallback: T? = null,
  private val logging: Boolean,
  val eval: () -> T
) : ReadOnlyProperty<Any?, T> {
  private val cachedValue = AtomicReference<T>(null)

  /**
   * The first scheduled run waits one full timeout, so the earliest reads load the value
   * synchronously through getValue.
   */
  init {
    // Periodically reload the value in the background.
    updater.scheduleWithFixedDelay(
        {
          if (logging) TransactionTracer.trace("[cache] $name", TransactionCategory.ExpirableCache) { refresh() }
          else refresh()
        },
        timeout.millis,
        timeout.millis,
        TimeUnit.MILLISECONDS
    )
  }

  override fun getValue(thisRef: Any?, property: KProperty<*>) : T {
    return cachedValue.get() ?:
        synchronized(this) {
          // Checking again under the lock lets threads queued behind the first loader reuse its
          // result instead of calling eval again. This throws only when eval fails and fallback is
          // null.
          cachedValue.get() ?: loadValue() ?: throw IllegalStateException("Can't load value for Expirable Cache $name")
        }
  }

  /**
   * The next read then reloads synchronously, and the scheduled refreshes keep running.
   */
  fun invalidate() = cachedValue.set(null)

  fun refresh() {
    synchronized(this) { loadValue() }
  }

  private fun loadValue(): T? {
    return try {
      eval().apply { cachedValue.set(this) }
    } catch (e: Throwable) {
      logger().error("Error updating cache: $name", e)
      // Fallback is stored only when nothing is cached, so an earlier good value survives a failed
      // reload.
      cachedValue.compareAndSet(null, fallback)
      cachedValue.get()
    }
  }

  companion object : AutoDestroy(Priority.OTHER) {
    private val updater = Executors.newSingleThreadScheduledExecutor(namedFactory("expirable-cache-updater", true)).withExceptionLogger()

    override fun destroy() {
      updater.shutdownGracefully()
    }

    fun <T> refresh(cache: KProperty0<T>) {
      (delegateOf(cache) as ExpirableCacheWithoutArgument<*>).refresh()
    }

    fun <T> invalidate(cache: KProperty0<T>) {
      (delegateOf(cache) as ExpirableCacheWithoutArgument<*>).invalidate()
    }
  }
}
