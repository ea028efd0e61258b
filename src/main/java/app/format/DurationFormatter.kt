/*
 * Turns a Joda minute count into a space-separated days, hours and minutes phrase that leaves out
 * zero parts.
 */
package app.format

import dallalio.utils.pluralize
import org.joda.time.Minutes
import kotlin.math.floor

fun toReadableDuration(period: Minutes): String {
    // Zero or negative counts get a fixed phrase, so the code below only handles positive counts.
    if (period.minutes <= 0) return "few minutes"

    val days = period.toStandardDays().days

    // Hours left after whole days, e.g. 1500 minutes gives 1 day, 1 hour, 0 minutes, so "1 day 1
    // hour".
    val hours = floor(period.minutes / 60.0).toInt() % 24
    // Whatever is left after whole days and hours: 100 minutes gives 0 days, 1 hour, 40 minutes.
    val minutes = period.minutes - days * 60 * 24 - hours * 60

    val daysStr = if (days > 0) "$days day".pluralize(days) else null
    val hoursStr = if (hours > 0) "$hours hour".pluralize(hours) else null
    val minutesStr = if (minutes > 0) "$minutes minute".pluralize(minutes) else null

    // Zero parts became null and are dropped, so a positive count always leaves at least one part.
    return listOfNotNull(daysStr, hoursStr, minutesStr).joinToString(" ")
}
