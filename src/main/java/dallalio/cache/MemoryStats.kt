/*
 * Reports the JVM's total, free and maximum heap sizes as text in megabytes with two decimals.
 */
package dallalio.cache

object MemoryStats {
    private val runtime = Runtime.getRuntime()

    /**
     * Divides by 1024 twice, so 3145728 bytes gives 3.00; the default locale picks the decimal
     * separator.
     */
    private fun formatMegabytes(bytes: Long) = "%.2f".format(bytes / 1024.0 / 1024)

    fun totalMemoryText() = "${formatMegabytes(runtime.totalMemory())} Mb"
    fun freeMemoryText() = "${formatMegabytes(runtime.freeMemory())} Mb"
    fun maxMemoryText() = "${formatMegabytes(runtime.maxMemory())} Mb"
}
