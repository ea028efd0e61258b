package org.jetbrains.intdev.utils.kotlin

import kotlin.reflect.KClass

import org.slf4j.Logger

/**
 * Function that runs Body and returns a result when everything is okay.
 * But when exception occurs, returns null.
 *
 * @param body body with receiving code
 *
 */
@Deprecated(
        "Deprecated, use tryOrNull method call instead",
        replaceWith = ReplaceWith("tryOrNull(exceptionLogger, overriddenExceptionMessage, block)")
)
@Suppress("unused")
inline fun <T> tryRun(body: () -> T): T? {
    return try {
        body()
    } catch (exception: Exception) {
        null
    }
}

/**
 * Function that receives variable number of arguments,
 * executes block and swallows exceptions from received exception types.
 *
 * @param expectedExceptions exceptions that need to be swallowed after their appearance in the block
 * @param block Code block
 */
inline fun <T : Exception, R> tryOrNull(vararg expectedExceptions: KClass<out T>, block: () -> R): R? {
    return try {
        block()
    } catch (exception: Exception) {
        // Only exact class matches are swallowed. A subclass of a listed type is rethrown.
        if (exception::class in expectedExceptions) {
            null
        } else {
            throw exception
        }
    }
}

/**
 * Returns null both on a caught exception and when the block itself yields null.
 */
inline fun <T> tryOrNull(
        exceptionLogger: Logger? = null,
        overriddenExceptionMessage: String? = null,
        block: () -> T
): T? {
    return try {
        block()
    } catch (exception: Exception) {
        // When no message is given, this falls back to exception.message, which may be null.
        exceptionLogger?.error(overriddenExceptionMessage ?: exception.message, exception)
        null
    }
}

inline fun <reified T : Exception> doesntThrows(block: () -> Unit): Boolean {
    // The Unit result is non-null, so false means only a swallowed T. Other exceptions propagate.
    return tryOrNull(T::class, block = block) != null
}

fun String.withStackTrace(separator: String = System.lineSeparator()): String {
    return buildString {
        append(this@withStackTrace).append(separator)
        // A tab follows every separator, so frames after the first are indented and the text ends
        // with a tab.
        Thread.currentThread().stackTrace.forEach {
            append(it).append(separator)
            append("\t")
        }
    }
}
