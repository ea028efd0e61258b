/*
 * Holds one shared SimpleDateFormat per pattern, each built once when the object is first used,
 * with the JVM default locale and time zone.
 */
package org.jetbrains.intdev.utils.kotlin

import java.text.SimpleDateFormat

object DateUtils {
    /**
     * Each pattern in this group adds one dash-separated field to the one before it, so the
     * strings they produce sort in time order.
     */
    val monthDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM")
    val dayDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    val hourDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH")
    val minuteDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm")
    val secondDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")

    /**
     * These extract a single zero-padded field, such as HH giving the hour on a 24-hour clock.
     */
    val yearOnlyFormat: SimpleDateFormat = SimpleDateFormat("yyyy")
    val monthOnlyFormat: SimpleDateFormat = SimpleDateFormat("MM")
    val dayOnlyFormat: SimpleDateFormat = SimpleDateFormat("dd")
    val hourOnlyFormat: SimpleDateFormat = SimpleDateFormat("HH")
    val minuteOnlyFormat: SimpleDateFormat = SimpleDateFormat("mm")
    val secondOnlyFormat: SimpleDateFormat = SimpleDateFormat("ss")
}
