/*
 * A private predicate object that returns true for any value, null included.
 */
package app.cache

private object AlwaysTruePredicate : (Any?) -> Boolean {
      override fun invoke(value: Any?): Boolean = true
    }
