// Stand-in for the Exposed SQL library (not fetched: it is the maker's): the query members that
// the MySQL interceptor names.
package org.jetbrains.exposed.sql

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val exposedLogger: Logger = LoggerFactory.getLogger("Exposed")

/**
 * A prepared builder puts "?" in place of values.
 */
class QueryBuilder(val prepared: Boolean)

abstract class AbstractQuery<T> {
    abstract fun prepareSQL(builder: QueryBuilder): String
}

/**
 * A table column; entities hold its values.
 */
class Column<T>(val name: String)
