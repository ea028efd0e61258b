package app.cache

import org.joda.time.Duration

/**
 * A value refreshed every timeout; an eager one is computed at once, otherwise on its first read.
 */
fun <T> expirableCache(name: String, timeout: Duration, eager: Boolean = true, useNewRelicTrace: Boolean = false, eval: () -> T) =
    ExpirableCache(name, timeout, if (eager) Duration.ZERO else timeout, null, useNewRelicTrace, eval)
