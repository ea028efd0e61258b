/*
 * Combines two license comparators, asking the second only when the first reports a tie of zero.
 */
package com.jetbrains.ls.floating.licensing

import java.util.Comparator

class ChainedComparator(private val first: Comparator<License>, private val second: Comparator<License>) : Comparator<License> {
  override fun compare(o1: License?, o2: License?): Int = first.compare(o1, o2).takeIf { it != 0 } ?: second.compare(o1, o2)
}
