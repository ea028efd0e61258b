/*
 * Reports a failure that happened during recovery, using its message and stack trace, with the
 * recovered throwable as the cause.
 */
package dallalio.cache

class RecoveryException(
  throwableToRecover: Throwable,
  failureCause: Throwable
) : Exception(
  "${failureCause::class.qualifiedName}: ${failureCause.message}",
  throwableToRecover
) {
  init {
    this.stackTrace = failureCause.stackTrace
  }
}
