package dallalio.tracing

import org.slf4j.LoggerFactory

enum class TransactionCategory { ExpirableCache }

/**
 * Runs background work as a named transaction of its category, logging how long it took.
 */
object TransactionTracer {
    private val logger = LoggerFactory.getLogger(TransactionTracer::class.java)

    fun <T> trace(name: String, category: TransactionCategory, body: () -> T): T {
        val start = System.nanoTime()
        try {
            return body()
        } finally {
            logger.debug("{} {} took {} ms", category, name, (System.nanoTime() - start) / 1_000_000)
        }
    }
}
