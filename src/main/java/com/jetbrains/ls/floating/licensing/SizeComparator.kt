/*
 * Breaks ties of the wrapped comparator by the number of limits, so licenses with fewer limits
 * come first.
 */
package com.jetbrains.ls.floating.licensing

import java.util.Comparator

class SizeComparator(private val comparator: Comparator<License>) : Comparator<License> {
  override fun compare(o1: License?, o2: License?): Int {
    return comparator.compare(o1, o2).takeIf { cmp -> cmp != 0 } ?: compareValues(o1!!.limits().size, o2!!.limits().size)
  }
}
