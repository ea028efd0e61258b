package app.cache

/**
 * Gives null when there is no cause, at the end of a chain.
 */
private object CauseExtractor : (Throwable) -> Throwable? {
      override fun invoke(c: Throwable): Throwable? = c.cause
    }
