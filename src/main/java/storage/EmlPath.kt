/*
 * Builds an unpadded year/month/day path ending in the message id's hex hash.
 */
package storage

import org.joda.time.DateTime

fun buildEmlPath(date: DateTime, messageId: String): String =
    "${date.year}/${date.monthOfYear}/${date.dayOfMonth}/${Integer.toHexString(messageId.hashCode())}.eml"
