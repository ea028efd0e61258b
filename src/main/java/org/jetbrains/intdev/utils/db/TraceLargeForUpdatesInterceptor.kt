/*
 * Logs a warning with a stack trace and the SQL of lastQuery when the MySQL driver reports a
 * too-large result set. The driver hands profiler events to consumeEvent, which checks them only
 * while lastQuery is set, and init and destroy clear it. mysqlSession gets the driver session from
 * a pooled or wrapped JDBC connection.
 */
package org.jetbrains.intdev.utils.db

import com.mysql.cj.Messages
import com.mysql.cj.MysqlConnection
import com.mysql.cj.Query
import com.mysql.cj.Session
import com.mysql.cj.log.Log
import com.mysql.cj.log.ProfilerEvent
import com.mysql.cj.log.ProfilerEventHandler
import com.mysql.cj.protocol.Resultset
import java.sql.Connection
import javax.sql.PooledConnection
import org.jetbrains.exposed.sql.AbstractQuery
import org.jetbrains.exposed.sql.QueryBuilder
import org.jetbrains.exposed.sql.exposedLogger
import org.jetbrains.intdev.utils.kotlin.withStackTrace
import org.slf4j.LoggerFactory

class TraceLargeForUpdatesInterceptor : ProfilerEventHandler {

  /**
   * Events are ignored while this is null.
   */
  var lastQuery: AbstractQuery<*>? = null

  override fun consumeEvent(event: ProfilerEvent?) {
    val lastQuery = lastQuery ?: return
    // The check is by prefix because the driver fills a value in at the {0} placeholder, so the
    // full text differs between events.
    if (event?.eventType == 0.toByte() && event.message.startsWith(largeResultSetMessage)) {
      exposedLogger.warn(
        "Too large result set under FOR UPDATE: \n\tQuery: ${lastQuery.prepareSQL(QueryBuilder(false))}" +
          "\n\t" + "Message: ${event.message.substringBefore('.')}".withStackTrace()
      )
    }
  }

  fun processEvent(
    eventType: Byte,
    session: Session?,
    query: Query?,
    resultSet: Resultset?,
    eventDuration: Long,
    eventCreationPoint: Throwable?,
    message: String?
  ) {
  }

  override fun init(log: Log?) {
    lastQuery = null
  }

  override fun destroy() {
    lastQuery = null
  }

  companion object {

    private val logger = LoggerFactory.getLogger(TraceLargeForUpdatesInterceptor::class.java)

    // Driver's "too large result set" message text up to its placeholder
    private val largeResultSetMessage by lazy {
      val format = Messages.getString("ResultSet.Too_Large_Result_Set")
      format.substringBefore("{0}")
    }

    fun mysqlSession(connection: Connection): Session? {
      // A pooled connection gives its physical connection; any other connection is unwrapped to
      // its underlying Connection.
      val unwrapped = (connection as? PooledConnection)?.connection ?: connection.unwrap(Connection::class.java)
      if (unwrapped !is MysqlConnection) {
        logger.warn("Can't resolve MysqlConnection instance from ${connection::class.simpleName}".withStackTrace())
      }
      // After the warning, a connection that is not a MysqlConnection yields null.
      return (unwrapped as? MysqlConnection)?.session
    }
  }
}
