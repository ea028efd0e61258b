// Stand-in for the Kara web framework (not published): the application, its settings and the
// monitors told of its start and end.
package kara

import java.io.InputStream

/**
 * The settings: the Kara config file ("key = value" lines, '#' comments), overridden by the
 * servlet context's init parameters.
 */
class ApplicationConfig(private val values: Map<String, String>) {
    fun tryGet(name: String): String? = values[name]

    operator fun get(name: String): String = tryGet(name) ?: error("Setting \"$name\" is not set")

    companion object {
        fun parse(input: InputStream, overrides: Map<String, String>): ApplicationConfig {
            val values = LinkedHashMap<String, String>()
            input.bufferedReader().useLines { lines ->
                lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                    val eq = line.indexOf('=')
                    require(eq > 0) { "Wrong config line: $line" }
                    values[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
                }
            }
            values.putAll(overrides)
            return ApplicationConfig(values)
        }
    }
}

class ApplicationContext(val config: ApplicationConfig)

interface ApplicationContextMonitor {
    fun created(context: ApplicationContext)
    fun destroyed(context: ApplicationContext)
}

/**
 * The class named by "kara.appClass": it lists the monitors of the application.
 */
abstract class Application {
    open val monitors: List<ApplicationContextMonitor> get() = emptyList()
}
