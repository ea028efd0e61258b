package app.cache

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import org.jetbrains.exposed.sql.Column
import org.jetbrains.intdev.utils.kotlin.orFalse
import org.joda.time.DateTime
import org.joda.time.DateTimeComparator
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.Period
import org.joda.time.ReadableInstant
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.PeriodFormat
import org.joda.time.format.PeriodFormatter

/**
 * Time zone looked up by its fixed ID once, when the file is first loaded.
 */
val moscowZone: DateTimeZone = DateTimeZone.forID("Europe/Moscow")
val defaultZone: DateTimeZone = DateTimeZone.forID("")
/**
 * Shared generator used only by withRandomMillis.
 */
private val random = Random()

// Formats
const val BLANK_FORMAT_1 = ""
const val ISO_DATE_PATTERN = "yyyy-MM-dd"
const val BLANK_FORMAT_2 = ""
const val BLANK_FORMAT_3 = ""
const val BLANK_FORMAT_4 = ""
/**
 * Without withLocale (as dayMonthYearFormatter is built), this pattern has no text fields, so the
 * locale does not change its output.
 */
const val DAY_MONTH_YEAR_PATTERN = "dd/MM/yyyy" // 12/12/2018
const val MONTH_DAY_YEAR_PATTERN = "MMM dd, YYYY" // Dec 10, 2017
const val MONTH_DAY_YEAR_TIME_PATTERN = "MMM dd, YYYY HH:mm"// Dec 10, 2017 11:40
const val BLANK_FORMAT_5 = ""
const val BLANK_FORMAT_6 = ""
const val DAY_MONTH_YEAR_TIME_PATTERN =  "dd MMM YYYY HH:mm"
const val TIME_MONTH_DAY_YEAR_PATTERN = "HH:mm, MMM dd, YYYY"
const val TIME_MONTH_DAY_YEAR_ZONE_PATTERN = "HH:mm, MMM dd, YYYY z"
const val MONTH_DAY_PATTERN = "MMM dd"

val simpleDateFormat = SimpleDateFormat(BLANK_FORMAT_2, Locale.US)
val defaultFormatter: DateTimeFormatter = DateTimeFormat.forPattern(BLANK_FORMAT_4).withLocale(Locale.US)
val isoDateFormatter: DateTimeFormatter = DateTimeFormat.forPattern(ISO_DATE_PATTERN).withLocale(Locale.US)
val longFormatter: DateTimeFormatter = DateTimeFormat.forPattern(BLANK_FORMAT_3).withLocale(Locale.US)
val timeFormatter: DateTimeFormatter = DateTimeFormat.forPattern(BLANK_FORMAT_5).withLocale(Locale.US)
val dayFormatter: DateTimeFormatter = DateTimeFormat.forPattern(BLANK_FORMAT_1).withLocale(Locale.US)
val dayMonthYearFormatter: DateTimeFormatter = DateTimeFormat.forPattern(DAY_MONTH_YEAR_PATTERN)
val monthDayYearFormatter: DateTimeFormatter = DateTimeFormat.forPattern(MONTH_DAY_YEAR_PATTERN).withLocale(Locale.US)
val dateTimeFormatter: DateTimeFormatter = DateTimeFormat.forPattern(BLANK_FORMAT_6).withLocale(Locale.US)
/**
 * No withLocale here, so month abbreviations follow the JVM default locale rather than Locale.US.
 */
val monthDayFormatter: DateTimeFormatter = DateTimeFormat.forPattern(MONTH_DAY_PATTERN)

val minDateTime: DateTime = parseDateTime("")
/**
 * Instant zero, shown in the JVM default zone.
 */
val epochDateTime: DateTime = DateTime(0L)

val wordPeriodFormatter: PeriodFormatter = PeriodFormat.wordBased()

/**
 * Parses with Joda's ISO parser and throws on malformed input; parseOrNull is the variant that
 * returns null instead.
 */
fun parseDateTime(date: String): DateTime = DateTime.parse(date)

/**
 * Midnight of the current day in the default zone; withTimeAtStartOfDay picks the first valid time
 * if midnight is skipped by a DST change.
 */
fun getTodayStart(): DateTime = DateTime.now().withTimeAtStartOfDay()

fun DateTime.addMonths(month: Int): DateTime {
    return plusMonths(month)
}

/**
 * Leaves values that already carry milliseconds alone; only an exact whole second gets a random 0
 * to 999 millisecond part.
 */
fun DateTime.withRandomMillis(): DateTime {
    return if (millisOfSecond == 0)
        withMillisOfSecond(random.nextInt(1000))
    else
        this
}

/**
 * Returns other converted into the receiver's zone so both calendar dates are read in one zone, or
 * null when either side is null; the comparisons below turn that null into false.
 */
private fun DateTime?.alignToZone(other: DateTime?): DateTime? {
    if (this == null || other == null) return null
    if (zone == other.zone) return other
    return other.withZone(zone)
}

/**
 * Compares only the calendar dates, so 09:00 and 22:00 on the same day are neither before nor
 * after each other.
 */
fun DateTime?.isBeforeDate(other: DateTime?): Boolean =
    alignToZone(other)?.let { DateTimeComparator.getDateOnlyInstance().compare(this, it) < 0 }.orFalse()

fun DateTime?.isOnOrBeforeDate(other: DateTime?): Boolean =
    alignToZone(other)?.let { DateTimeComparator.getDateOnlyInstance().compare(this, it) <= 0 }.orFalse()

/**
 * The equality check comes first, so two nulls count as the same date even though alignToZone
 * would yield false.
 */
fun DateTime?.isSameDate(other: DateTime?): Boolean = this == other ||
    alignToZone(other)?.let { DateTimeComparator.getDateOnlyInstance().compare(this, it) == 0 }.orFalse()

fun DateTime?.isAfterDate(other: DateTime?): Boolean =
    alignToZone(other)?.let { DateTimeComparator.getDateOnlyInstance().compare(this, it) > 0 }.orFalse()

fun DateTime?.isOnOrAfterDate(other: DateTime?): Boolean =
    alignToZone(other)?.let { DateTimeComparator.getDateOnlyInstance().compare(this, it) >= 0 }.orFalse()

/**
 * When both fall on the same date, dateSecond is returned.
 */
fun earlierDate(dateFirst: DateTime, dateSecond: DateTime): DateTime {
    return if(dateFirst.isBeforeDate(dateSecond)) dateFirst else dateSecond
}

fun laterDate(dateFirst: DateTime, dateSecond: DateTime): DateTime {
  return if(dateFirst.isAfterDate(dateSecond)) dateFirst else dateSecond
}

@JvmName("minNulls")
fun minNulls(time1: DateTime?, time2: DateTime?): DateTime? = when {
    time1 == null && time2 == null -> null
    time1 == null -> time2
    time2 == null -> time1
    else -> earlierDate(time1, time2)
}

@JvmName("maxNulls")
fun maxNulls(time1: DateTime?, time2: DateTime?): DateTime? = when {
    time1 == null && time2 == null -> null
    time1 == null -> time2
    time2 == null -> time1
    else -> laterDate(time1, time2)
}

/**
 * Sets 23:59:59.000, not .999, so intervals built with it leave a one-second gap before the next
 * midnight.
 */
fun DateTime.withEndOfDay(): DateTime = withTime(23, 59, 59, 0)

/**
 * Takes today's clock time only to build a DateTime on this date, then overwrites it with the
 * end-of-day time.
 */
fun LocalDate.toEndOfDay(): DateTime = toDateTimeAtCurrentTime().withEndOfDay()

/**
 * Spaces become non-breaking spaces so the printed date stays on one line.
 */
fun DateTime.printLongDate(): String = monthDayYearFormatter.print(this)!!.replace(' ', '\u00A0')

/**
 * Все пробелы заменяются на [\u00A0] - неразрывные пробелы.
 */
fun DateTime.formatDateTime(format: String, locale: Locale = Locale.US): String
    = DateTimeFormat.forPattern(format).withLocale(locale).print(this)!!.replace(' ', '\u00A0')

/**
 * Goes through noon in the default zone, then prints the date in the long month-day-year form.
 */
fun java.time.LocalDate.formatLocalDate(): String = toNoonDateTime().printLongDate()

val defaultRelativeFormatter = createRelativeFormatter(BLANK_FORMAT_1)
val monthDayYearRelativeFormatter = createRelativeFormatter(MONTH_DAY_YEAR_PATTERN)
val monthDayRelativeFormatter = createRelativeFormatter(MONTH_DAY_PATTERN)

/**
 * Each call reads the current time, so the labels stay correct for a formatter built once and
 * reused across days.
 */
fun createRelativeFormatter(format: String): (DateTime)->String = {
    val dayStart = it.withTimeAtStartOfDay()
    val todayStart = DateTime.now().withTimeAtStartOfDay()
    when {
        // An instant of -1 millisecond is treated as "no value" and prints as an empty string.
        it.millis == - 1L -> ""
        // A value whose time is midnight, after dropping seconds and milliseconds, is treated as a
        // bare date, so no time is appended; for example, midnight yesterday prints "Yesterday".
        it.withSecondOfMinute(0).withMillisOfSecond(0) == dayStart -> {
            when {
                dayStart == todayStart -> "Today"
                // If adding one day to the value's day gives today, the value falls on yesterday;
                // the minusDays check below mirrors this for tomorrow.
                dayStart.plusDays(1) == todayStart -> "Yesterday"
                dayStart.minusDays(1) == todayStart -> "Tomorrow"
                else -> it.formatDateTime(format)
            }
        }
        else -> {
            when {
                // Non-midnight values get the day word followed by the time printed with the
                // BLANK_FORMAT_5 pattern.
                dayStart == todayStart -> "Today, " + it.formatDateTime(BLANK_FORMAT_5)
                dayStart.plusDays(1) == todayStart -> "Yesterday, " + it.formatDateTime(BLANK_FORMAT_5)
                dayStart.minusDays(1) == todayStart -> "Tomorrow, " + it.formatDateTime(BLANK_FORMAT_5)
                else -> it.formatDateTime(format)
            }
        }
    }
}

/**
 * Converts d2 into d1's zone before taking dates. Inclusive counts both end days: from day 1 to
 * day 3 gives 3, and 2 when inclusive is false.
 */
fun countDays(d1: DateTime, d2: DateTime, inclusive: Boolean = true): Int {
    val d2a = d2.withZone(d1.zone).toLocalDate()
    val d2b = if (inclusive) d2a.plusDays(1) else d2a
    return Days.daysBetween(d1.toLocalDate(), d2b).days
}

fun averageDate(vararg dates: DateTime): DateTime {
    // Needs at least one date; an empty call divides by zero and throws ArithmeticException.
    val averageMillis = dates.fold(0L) { acc, date -> acc + date.millis } / dates.size
    val averageDate = DateTime(averageMillis)
    // Rounds the mean instant to the nearest midnight in the default zone: 13:00 moves to the next
    // day's start and 11:00 to the same day's start.
    return if (averageDate.hourOfDay >= 12)
        averageDate.plusDays(1).withTimeAtStartOfDay()
    else
        averageDate.withTimeAtStartOfDay()
}

/**
 * Passes the column and the zone supplier unchanged to ZonedDateTimeProperty.
 */
fun<T : DateTime> Column<T>.toZonedColumn(zone: () -> DateTimeZone) = ZonedDateTimeProperty(this, zone)

/* Returns a Date between the interval's start (inclusive) and end (exclusive), chosen using rnd.
 */
fun Interval.randomDateWithin(rnd: Long = SecureRandom().nextLong()): Date {
    val startDateEpoch = start.toDate().time
    val endDateEpoch = end.toDate().time
    // Worked example: start 1000, end 1600 and rnd 1234 give 1000 + 1234 % 600 = 1034.
    return Date(startDateEpoch + Math.abs(rnd) % (endDateEpoch - startDateEpoch))
}

fun Interval.splitByYear(): List<Interval>{
    val result = mutableListOf<Interval>()
    var startDate = start
    // Walks year by year; a range from Nov 15 to Mar 1 two years later yields Nov 15 to Dec 31
    // 23:59:59, all of the middle year, then Jan 1 to Mar 1.
    while(startDate.year < end.year) {
        val endDate = startDate.withDayOfYear(startDate.dayOfYear().maximumValue).withEndOfDay()
        result.add(Interval(startDate, endDate))
        startDate = endDate.plusDays(1).withTimeAtStartOfDay()
    }
    // The last piece always ends at the original end, keeping its exact time.
    result.add(Interval(startDate, end))
    return result
}

fun Interval.splitByMonth(): List<Interval>{
    // Each yearly piece is split again by month, so no month loop ever crosses a year boundary.
    return splitByYear().map { yearInterval ->
        val result = mutableListOf<Interval>()
        var startDate = yearInterval.start
        while(startDate.monthOfYear < yearInterval.end.monthOfYear) {
            val endDate = startDate.withDayOfMonth(startDate.dayOfMonth().maximumValue).withEndOfDay()
            result.add(Interval(startDate, endDate))
            startDate = endDate.plusDays(1).withTimeAtStartOfDay()
        }

        result.add(Interval(startDate, yearInterval.end))
        result
    }.flatten()
}

fun Interval.splitAroundSubIntervals(subIntervals: List<Interval>): List<Interval> {
    if (subIntervals.isEmpty()) return listOf(this)
    // Only neighbouring pairs are checked, so the sub-intervals must already be in order for this
    // to reject every overlap.
    require(subIntervals.zipWithNext().all { (i1, i2) -> !i1.overlaps(i2) })
    val startDates = subIntervals.flatMapIndexed { index, it ->
        val nextIntervalStart = subIntervals.getOrNull(index + 1)?.start
        // The day after a sub-interval is where the next plain piece starts, unless the next
        // sub-interval begins on that very date.
        val endDateExclusive = it.end.plusDays(1)
        listOfNotNull(
            it.start,
            if (endDateExclusive.isSameDate(nextIntervalStart)) null else endDateExclusive
        )
    }
    return splitAtStartDates(startDates)
}

fun Interval.splitAtStartDates(startDates: List<DateTime>): List<Interval> {
    // Only dates falling on or between the start and end dates are used as cut points; if none do,
    // the interval comes back whole.
    val datesInside = startDates
        .sorted()
        .filter { it.isOnOrAfterDate(start) && it.isOnOrBeforeDate(end) }
    if (datesInside.isEmpty()) return listOf(this)
    // Adding the start and the day after the end closes both sides. For days 1 to 10 with cuts 4
    // and 6, the list becomes 1, 4, 6, 11 and gives 1 to 3, 4 to 5 and 6 to 10.
    val relevantStartDates = (datesInside + start + end.plusDays(1))
            .distinctBy { it.withTimeAtStartOfDay() }
            .sorted()
    return relevantStartDates.mapIndexedNotNull { index, date ->
        val nextDate = relevantStartDates.getOrNull(index + 1)
        if (nextDate != null) {
            // Each piece runs from its own midnight to 23:59:59 on the day before the next cut, so
            // the first piece loses the original start time.
            Interval(date.withTimeAtStartOfDay(), nextDate.minusDays(1).withEndOfDay())
        } else null
    }
}

fun Interval.datesWithStep(step: Period) : List<LocalDate> {
    var currentInstance = start
    var iteration = 1
    val list = mutableListOf<LocalDate>()
    while (currentInstance.compareTo(end) <= 0) {
        list.add(currentInstance.toLocalDate())
        // Multiplies the step from the fixed start instead of adding it repeatedly, so monthly
        // steps from Jan 31 give Feb 28 or 29 and then Mar 31, not Mar 28.
        currentInstance = start.plus(step.multipliedBy(iteration++))
    }
    return list
}

fun Interval.forEachDate(body: (LocalDate) -> Unit) {
    asDateIterable().forEach(body)
}

/**
 * Builds a lazy sequence, so each iteration starts again from the start date. Both end dates are
 * included, taken in the zones of the interval's instants.
 */
fun Interval.asDateIterable(): Iterable<LocalDate> = Iterable {
    iterator {
        val startDate = start.toLocalDate()
        val endDate = end.toLocalDate()
        var d = startDate
        while (d <= endDate) {
            yield(d)
            d = d.plusDays(1)
        }
    }
}

/**
 * The month is set before the day is reset, so a day past the end of January is clamped to the end
 * of January and then set to the first.
 */
fun DateTime.startOfYear(): DateTime = withMonthOfYear(1).startOfMonth()

fun DateTime.startOfMonth(): DateTime = withDayOfMonth(1).withTimeAtStartOfDay()

fun DateTime.endOfMonth(): DateTime = dayOfMonth().withMaximumValue().withEndOfDay()

/**
 * Monday of the same ISO week, so a Sunday moves back six days rather than forward one.
 */
fun DateTime.startOfWeek(): DateTime = withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay()

fun String.parseOrNull(formatter: DateTimeFormatter = dayMonthYearFormatter): DateTime? {
    return try {
        // Any parse failure is caught and turned into null; the default format is day/month/year.
        DateTime.parse(this, formatter)
    } catch (e: Exception) {
        null
    }
}

/**
 * Caches DateTime objects for instants that fall at Moscow midnight, shared across threads.
 */
private val dateTimeCache: ConcurrentMap<Date, DateTime> = ConcurrentHashMap<Date, DateTime>()

fun DateTime.toCalendar(): Calendar {
    return toCalendar(Locale.getDefault())
}

/**
 * Noon keeps the same calendar date if the value is later shifted by less than twelve hours.
 */
fun java.time.LocalDate.toNoonDateTime(): DateTime = DateTime(year, monthValue, dayOfMonth, 12, 0)

fun DateTime.toJavaLocalDate(): java.time.LocalDate = java.time.LocalDate.of(year, monthOfYear, dayOfMonth)

/**
 * Drops the milliseconds and the zone; only the wall-clock fields carry over.
 */
fun DateTime.toJavaLocalDateTime(): LocalDateTime = LocalDateTime.of(
    year,
    monthOfYear,
    dayOfMonth,
    hourOfDay,
    minuteOfHour,
    secondOfMinute
)

/**
 * Builds the result in the JVM default zone with zero milliseconds.
 */
fun LocalDateTime.fromJavaLocalDateTime(): DateTime = DateTime(
    year, monthValue, dayOfMonth,
    hour, minute, second
)

/**
 * Keeps the wall-clock fields and the zone ID; nanoseconds are dropped.
 */
fun ZonedDateTime.fromZonedDateTime(): DateTime = DateTime(
    year, monthValue, dayOfMonth,
    hour, minute, second,
    DateTimeZone.forID(zone.id)
)

/**
 * A fixed three-hour offset, not read from moscowZone.
 */
private const val MOSCOW_OFFSET_MILLIS = 3 * 60 * 60 * 1000 // 3 hours to Moscow

fun Date.dateToDateTime(): DateTime {
    // Example: an instant at 21:00 UTC is 75600000 ms past midnight; adding 10800000 gives
    // 86400000, which divides evenly by a day, so it counts as start of day.
    val isStartOfDay = (time + MOSCOW_OFFSET_MILLIS) % 86400000 == 0L // Date is UTC instant natively
    if (isStartOfDay) {
        // While the cache holds up to 10,000 entries, new ones are added; once past that, only
        // existing entries are reused and an error is logged.
        if (dateTimeCache.size <= 10_000) {
            return dateTimeCache.computeIfAbsent(this) { DateTime(this) }
        } else {
            dateTimeCache[this]?.let { return it }
            AppLogger.getLogger().error("Values in dateToDateTimeCache is at 10_000 limit. Cache will not be used for $this.")
        }
    }
    return DateTime(this)
}

fun createIntervalIfOrdered(start: ReadableInstant?, end: ReadableInstant?): Interval? {
    // Equal instants are accepted and give a zero-length interval; a null or a reversed pair gives
    // null.
    return if (start != null && end != null && start <= end) Interval(start, end) else null
}

/**
 * The formats above, for callers that name them through an object.
 */
object DateTimeUtils {
    /**
     * Returns the shared instance rather than a new one, so every caller uses the same
     * SimpleDateFormat object.
     */
    fun getSimpleDateFormat(): SimpleDateFormat = simpleDateFormat

    fun getLongFormatter(): DateTimeFormatter = longFormatter
}
