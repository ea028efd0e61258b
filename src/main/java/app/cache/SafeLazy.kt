package app.cache

/**
 * Wrapper class for [Lazy] that can use its value only when it is already initialized.
 */
class SafeLazy<T>(initializer: () -> T) : Lazy<T> {
  private val delegate = lazy { initializer() }

  override val value: T get() = delegate.value

  override fun isInitialized() = delegate.isInitialized()

  /**
   * Returns null and never triggers initialization while the value is still uncomputed.
   */
  inline fun <R> useIfInitialized(usage: (T) -> R) = if (isInitialized()) usage(value) else null
}
