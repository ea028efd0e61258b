/*
 * Exposes a value held in a shared cache as a read-only delegated property. Constructing an
 * instance may start a periodic job that recomputes the value with eval and stores it in the
 * cache. Reads never call eval directly; they return whatever the shared cache currently holds.
 * All instances share one scheduled pool of two threads, kept in the companion and shut down
 * through destroy.
 */
package app.cache

import dallalio.tracing.TransactionCategory
import dallalio.tracing.TransactionTracer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import dallalio.shared.cache.SharedCache
import dallalio.shared.cache.SharedCacheId
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.jetbrains.intdev.utils.di.AutoDestroy
import org.jetbrains.intdev.utils.di.Priority
import org.jetbrains.intdev.utils.kotlin.thread.ExecutorServiceWrapperWithExceptionLogger
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.Duration

/**
 * Свойство, значение которого берётся из общего кеша. Значение обновляется в соответствии с параметрами свойства.
 * Кеш начинает обновляться во время инициализации свойства.
 * @param T тип свойства.
 */
open class SharedCacheProperty<T : Any>(
  name: String,
  timeout: Duration,
  owner: String,
  private val sharedCacheId: SharedCacheId,
  eval: () -> T
) : ReadOnlyProperty<Any?, T> {
  init {
    SharedCache.instance.tryOwnCache(sharedCacheId, owner) {
      // The first run comes after 100 ms. Each later run starts timeout after the previous one
      // finishes, so a 30 s timeout spaces runs 30000 ms apart plus the time each run takes.
      executor.value.scheduleWithFixedDelay({ runRefresh(name, eval, owner) }, 100, timeout.millis, TimeUnit.MILLISECONDS)
    }
  }
  /**
   * The cast is unchecked because T is erased, so a value of another type fails only where the
   * caller uses it as T.
   */
  override operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
      @Suppress("UNCHECKED_CAST")
      (SharedCache.instance.get<Any>(sharedCacheId) as T)
  private fun runRefresh(name: String, eval: () -> T, owner: String) {
    // Each refresh is traced under the property's name in the ExpirableCache category, and
    // fillCacheValue then stores the new result for this owner.
    TransactionTracer.trace("[shared cache] $name", TransactionCategory.ExpirableCache) {
      SharedCache.instance.fillCacheValue(sharedCacheId, eval, owner)
    }
  }

  companion object : AutoDestroy(Priority.OTHER) {
    private object ExecutorSupplier : () -> ExecutorServiceWrapperWithExceptionLogger {
      /**
       * Pool threads come from namedFactory with the expirable-shared-cache-updater name.
       */
      override fun invoke(): ExecutorServiceWrapperWithExceptionLogger =
          Executors.newScheduledThreadPool(2, namedFactory("expirable-shared-cache-updater", true))
            .withExceptionLogger()
    }
    private val executor = SafeLazy(ExecutorSupplier)
    override fun destroy() {
      // The pool is shut down only if some property created it; destroy does not create it.
      executor.useIfInitialized(ExecutorShutdownAction)
    }
    private object ExecutorShutdownAction : (ExecutorServiceWrapperWithExceptionLogger) -> Unit {
      override fun invoke(service: ExecutorServiceWrapperWithExceptionLogger) = service.shutdown()
    }
  }
}
