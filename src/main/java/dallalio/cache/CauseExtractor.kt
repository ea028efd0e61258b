/*
 * Provides a private function that maps a throwable to its cause, or null when it has none.
 */
package dallalio.cache

private object CauseExtractor : (Throwable) -> Throwable? {
    override fun invoke(throwable: Throwable) = throwable.cause
}
