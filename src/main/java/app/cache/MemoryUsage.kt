/*
 * Reports JVM total, free and max memory as megabyte strings with two decimals, e.g. 1572864 bytes
 * gives "1.50 Mb".
 */
package app.cache

object MemoryUsage {
    private val runtime = Runtime.getRuntime()

    fun Long.format(): String {
        return String.format("%.2f", (this / 1024.0 / 1024))
    }

    fun getTotalMemory() = runtime.totalMemory().format() + " Mb"

    fun getFreeMemory() = runtime.freeMemory().format() + " Mb"

    fun getMaxMemory() = runtime.maxMemory().format() + " Mb"
}
