/*
 * Sorts product groups by sortKey in descending order by comparing the operands swapped.
 */
package com.jetbrains.ls.floating.licensing

import java.util.Comparator

class RankComparator : Comparator<ProductGroup> {
  override fun compare(o1: ProductGroup?, o2: ProductGroup?): Int = compareValues(o2!!.sortKey(), o1!!.sortKey())
}
