/*
 * Wraps a default synchronized Kotlin lazy. useIfInitialized returns null instead of triggering
 * initialization.
 */
package dallalio.cache

class SafeLazy<T>(initializer: () -> T) : Lazy<T> {

  private val delegate = lazy(initializer)

  override val value get() = delegate.value

  override fun isInitialized() = delegate.isInitialized()

  fun <R> useIfInitialized(usage: T.() -> R): R? {
    return if (isInitialized()) value.usage() else null
  }
}
