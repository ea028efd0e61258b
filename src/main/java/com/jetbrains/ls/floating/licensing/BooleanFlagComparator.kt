/*
 * Orders licenses with isTrial false before true; a null license throws.
 */
package com.jetbrains.ls.floating.licensing

import java.util.Comparator

class BooleanFlagComparator : Comparator<License?> {
  override fun compare(o1: License?, o2: License?): Int = compareValues(o1!!.isTrial, o2!!.isTrial)
}
