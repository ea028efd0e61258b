package dallalio.cache

import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

object Formats {
    /**
     * ISO 8601 date and time with milliseconds and zone.
     */
    fun dateFormatter(): DateTimeFormatter = ISODateTimeFormat.dateTime()
}
