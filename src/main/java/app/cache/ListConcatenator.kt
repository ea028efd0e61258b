/*
 * A private function object that joins two lists into a new list, with the left list's elements
 * first.
 */
package app.cache

private object ListConcatenator : (List<*>, List<*>) -> List<*> {
      override fun invoke(l: List<*>, r: List<*>) = l + r
    }
