/*
 * A private function object that accepts any list and always returns true.
 */
package app.cache

private object AlwaysTrueListPredicate : (List<*>) -> Boolean {
    override fun invoke(it: List<*>): Boolean = true
}
