/*
 * Supplies a private predicate that returns true for any value, including null.
 */
package dallalio.cache

private object AlwaysTruePredicate : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = true
}
