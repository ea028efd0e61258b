/*
 * A private function object that maps a throwable to its cause, or to null.
 */
package app.cache

private object CauseExtractor : (Throwable) -> Throwable? {
      override fun invoke(throwable: Throwable): Throwable? = throwable.cause
    }
