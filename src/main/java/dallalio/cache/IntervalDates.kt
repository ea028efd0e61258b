/*
 * Lazily yields each calendar day from the interval's start date through its end date, both
 * included.
 */
package dallalio.cache

import org.joda.time.Interval
import org.joda.time.LocalDate

fun Interval.dates() = sequence<LocalDate> {
  var date = start.toLocalDate()
  val endDate = end.toLocalDate()
  while (date <= endDate) {
    yield(date)
    date = date.plusDays(1)
  }
}
