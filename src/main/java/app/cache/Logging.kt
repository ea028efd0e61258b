package app.cache

import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger of the receiver's class.
 */
fun Any.logger(): Logger = LoggerFactory.getLogger(javaClass)

val Any.logger: Logger
    get() = logger()

/**
 * The application's general logger.
 */
object AppLogger {
    fun getLogger(): Logger = LoggerFactory.getLogger("app")
}

/**
 * The delegate behind a delegated property.
 */
fun <T> delegateOf(property: KProperty0<T>): Any? {
    property.isAccessible = true
    return property.getDelegate()
}
