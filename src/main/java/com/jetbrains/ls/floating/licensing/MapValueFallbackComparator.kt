/*
 * Breaks ties of the wrapped comparator using each license's limit under the given key.
 */
package com.jetbrains.ls.floating.licensing

import java.util.Comparator

/**
 * An absent key gives Int.MAX_VALUE, which sorts that license last.
 */
internal fun License.sortValue(key: String): Int =
  limits()[key]?.first ?: Int.MAX_VALUE

internal class MapValueFallbackComparator(private val comparator: Comparator<License>, private val key: String) : Comparator<License> {
  override fun compare(o1: License?, o2: License?): Int {
    return comparator.compare(o1, o2).takeIf { cmp -> cmp != 0 } ?: compareValues(o1!!.sortValue(key), o2!!.sortValue(key))
  }

}
