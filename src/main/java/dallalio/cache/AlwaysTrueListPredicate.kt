/*
 * Supplies a private predicate that accepts every list, empty or not.
 */
package dallalio.cache

private object AlwaysTrueListPredicate : (List<*>) -> Boolean {
    override fun invoke(it: List<*>): Boolean = true
}
