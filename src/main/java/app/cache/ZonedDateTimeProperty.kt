/*
 * A delegate that reads and writes a DateTime column of an Int-keyed Exposed entity, presenting
 * each read in a zone supplied at the time of the call.
 */
package app.cache

import kotlin.reflect.KProperty
import org.jetbrains.exposed.dao.Entity
import org.jetbrains.exposed.sql.Column
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class ZonedDateTimeProperty<T : DateTime?>(val column: Column<T>, val zone: () -> DateTimeZone) {
  /**
   * zone() is called on every read. withZone keeps the same instant and changes only the zone, and
   * a null column value stays null.
   */
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(entity: Entity<Int>, property: KProperty<*>): T = with(entity) { column.getValue(entity, property) }?.withZone(zone()) as T
  /**
   * Writes store the given DateTime unchanged, without converting it to zone().
   */
  operator fun setValue(entity: Entity<Int>, property: KProperty<*>, dateTime: T) {
    with(entity) { column.setValue(entity, property, dateTime) }
  }
}
