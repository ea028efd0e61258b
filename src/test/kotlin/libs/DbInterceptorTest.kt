/*
 * Checks that TraceLargeForUpdatesInterceptor prints a warning to standard error when a SELECT ...
 * FOR UPDATE returns more rows than the threshold. The interceptor is attached as the connection's
 * profiler event handler. The test seeds a three-row table and gives the interceptor a query with
 * the same SQL. It then reads the rows inside a transaction while System.err is captured, and
 * looks for both the warning and the query text.
 */
package libs

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.sql.DriverManager
import org.jetbrains.exposed.sql.AbstractQuery
import org.jetbrains.exposed.sql.QueryBuilder
import org.jetbrains.intdev.utils.db.TraceLargeForUpdatesInterceptor
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs against the MariaDB server that .ci/run starts ("test.mariadb.url").
 */
class DbInterceptorTest {
    @Test
    fun `a large result set under FOR UPDATE is reported`() {
        // With resultSetSizeThreshold=2, the three seeded rows count as a large result. The
        // options are appended with "&", so the base URL must already carry a query string.
        val url = System.getProperty("test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/fls_test?user=fls&password=fls") +
            "&useSSL=false&useUsageAdvisor=true&resultSetSizeThreshold=2&profilerEventHandler=" + TraceLargeForUpdatesInterceptor::class.java.name
        val sql = "SELECT id FROM seats WHERE id > 0 FOR UPDATE"
        DriverManager.getConnection(url).use { connection ->
            connection.createStatement().use {
                it.execute("CREATE TABLE IF NOT EXISTS seats (id INT PRIMARY KEY) ENGINE=InnoDB")
                // REPLACE keeps reruns from failing on the primary key of rows left by an earlier
                // run.
                it.execute("REPLACE INTO seats VALUES (1), (2), (3)")
            }
            // The handler is reached through this connection's driver session. lastQuery supplies
            // the text that the warning prints after "Query:".
            val interceptor = TraceLargeForUpdatesInterceptor.mysqlSession(connection)!!.profilerEventHandler as TraceLargeForUpdatesInterceptor
            interceptor.lastQuery = object : AbstractQuery<Unit>() {
                override fun prepareSQL(builder: QueryBuilder) = sql
            }
            val err = ByteArrayOutputStream()
            val original = System.err
            System.setErr(PrintStream(err, true))
            try {
                // FOR UPDATE only holds locks inside a transaction, so autocommit is turned off
                // and the locks are released by the rollback.
                connection.autoCommit = false
                connection.createStatement().use { st -> st.executeQuery(sql).use { rs -> while (rs.next()) Unit } }
                connection.rollback()
            } finally {
                // System.err is restored even if the query throws, so later output is not
                // swallowed by the buffer.
                System.setErr(original)
            }
            val log = err.toString()
            assertTrue(log.contains("Too large result set under FOR UPDATE") && log.contains("Query: $sql"), log)
        }
    }
}
