/*
 * Builds an exception whose message and stack trace come from failureCause, while its cause is
 * throwableToRecover.
 */
package app.cache

class RecoveredException(
    throwableToRecover: Throwable,
    failureCause: Throwable,
) : Exception(failureCause::class.qualifiedName + ": " + failureCause.message, throwableToRecover) {
    init {
        stackTrace = failureCause.stackTrace
    }
}
