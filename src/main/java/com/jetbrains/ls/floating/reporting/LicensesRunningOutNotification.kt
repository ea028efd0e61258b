/*
 * Checks hourly which products are close to running out of licences. It adds a dashboard warning
 * and, when SMTP is set up, mails the statistics recipients. The check exists only when a
 * threshold percentage between 1 and 99 is configured. productsAndUsage counts, per product and
 * signature, the tickets naming the product and the licences covering it. overusedLicenses keeps
 * pairs whose ratio reaches the threshold, and showAndSendNotification limits each product to one
 * notice a day. Scheduling starts and stops with the application context.
 */
package com.jetbrains.ls.floating.reporting

import com.jetbrains.ls.floating.state.Counter
import com.jetbrains.ls.floating.state.License
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.mail.EmailSender
import com.jetbrains.ls.floating.mail.LicenseChecks
import com.jetbrains.ls.responses.InfoMessage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import org.jetbrains.annotations.TestOnly
import org.jetbrains.intdev.utils.kotlin.thread.ExecutorServiceWrapperWithExceptionLogger
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.DateTime
import cylera.konfy.GlobalKonfy
import cylera.konfy.provider.ConfigProvider

object LicensesRunningOutNotification : ApplicationContextMonitor {

    // Per-position masks applied when the encoded string pool is unpacked.
    private val chunkMasks = intArrayOf(122, 2, 113, 100, 105, 20, 24)

    // Start shift for decoding a string, selected by its first character.
    private val decodeShifts = intArrayOf(
        45, 12, 35, 165, 33, 14, 8, 190, 182, 173,
        61, 30, 32, 139, 154, 50, 26, 59, 197, 54,
        1, 57, 100, 129, 234, 90, 86, 206, 108, 17,
        119, 243, 77, 220, 4, 200, 44, 240, 186, 123,
        136, 148, 180, 157, 159, 150, 138, 162, 43, 244,
        113, 169, 20, 40, 27, 105, 215, 5, 193, 208,
        202, 239, 88, 217, 72, 28, 37, 151, 21, 85,
        247, 124, 7, 198, 225, 214, 47, 246, 23, 56,
        170, 9, 163, 18, 227, 99, 118, 251, 60, 194,
        156, 175, 80, 213, 89, 116, 140, 221, 42, 184,
        34, 176, 188, 191, 64, 158, 231, 95, 211, 174,
        235, 83, 111, 168, 253, 153, 112, 13, 41, 36,
        2, 96, 120, 230, 75, 222, 142, 106, 223, 203,
        70, 218, 62, 241, 187, 160, 195, 66, 152, 103,
        166, 94, 161, 177, 130, 196, 245, 172, 79, 109,
        144, 48, 199, 155, 24, 115, 52, 31, 131, 107,
        6, 10, 74, 212, 84, 219, 16, 232, 205, 98,
        167, 185, 226, 122, 210, 19, 164, 229, 233, 254,
        58, 110, 87, 128, 236, 92, 133, 69, 145, 189,
        82, 147, 125, 141, 135, 178, 63, 132, 102, 114,
        38, 22, 242, 134, 146, 126, 93, 3, 137, 46,
        97, 51, 201, 179, 238, 216, 101, 78, 53, 121,
        224, 207, 255, 73, 127, 248, 25, 0, 104, 49,
        228, 76, 29, 68, 237, 249, 11, 183, 67, 171,
        250, 252, 192, 143, 15, 81, 39, 65, 149, 209,
        91, 71, 55, 117, 181, 204
    )

    /**
     * Cuts the pool into chunks; each character is xored with key combined with a mask chosen by
     * its position mod 7. The character after a chunk holds the next chunk's length. When the
     * first pool is used up, a second pass runs with its own first length and key. The loop ends
     * once that pass is used up too.
     */
    private val encodedStrings: Array<String?> = run {
        val result = arrayOfNulls<String>(11)
        var count = 0
        var pool = ""
        var poolLength = pool.length
        var chunkLength = 17
        var offset = -1
        var key = 19
        var lastPool = false
        while (true) {
            offset++
            val chars = pool.substring(offset, offset + chunkLength).toCharArray()
            for (j in chars.indices) {
                chars[j] = (chars[j].toInt() xor (key xor chunkMasks[j % 7])).toChar()
            }
            result[count++] = String(chars).intern()
            offset += chunkLength
            if (offset < poolLength) {
                chunkLength = pool[offset].toInt()
            } else if (lastPool) {
                break
            } else {
                pool = ""
                poolLength = pool.length
                chunkLength = 15
                offset = -1
                key = 48
                lastPool = true
            }
        }
        result
    }

    private val decodedStrings = arrayOfNulls<String>(11)

    /**
     * The id, xored with a fixed constant, gives the slot, and cached text is returned at once.
     * Otherwise the first character picks a shift from decodeShifts. Seed's low and high bytes,
     * minus that shift, start separate keys for even and odd positions.
     */
    private fun decodeString(id: Int, seed: Int): String {
        val index = (id xor 0xbeb) and 0xffff
        decodedStrings[index]?.let { return it }
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = decodeShifts[chars[0].toInt() and 0xff]
        var evenKey = (seed and 0xff) - shift
        // Wraps into 0..255, e.g. a low byte of 10 with shift 45 gives -35, which becomes 221.
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].toInt() xor evenKey).toChar()
                // (k ushr 3) or (k shl 5) masked to a byte rotates right by 3, e.g. 0x01 becomes
                // 0x20, and is then mixed with the character just decoded.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].toInt()) and 0xff
            } else {
                chars[j] = (chars[j].toInt() xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].toInt()) and 0xff
            }
        }
        val decoded = String(chars).intern()
        decodedStrings[index] = decoded
        return decoded
    }

    /**
     * Set only through the test hook; when non-null it wins over the configured value.
     */
    private var licenseOutThresholdOverride: Double? = null

    /**
     * Turns the percentage into a fraction, so 75 becomes 0.75; a missing value or one outside
     * 1..99 gives null, which disables the check.
     */
    private val _licenseOutThreshold: Double? by ConfigProvider.PropertyProvider(
        GlobalKonfy,
        decodeString(3054, 3102),
        null,
        { value: Double? ->
            value?.takeIf { it in 1.0..99.0 }?.div(100)
        },
        Double::class
    )

    @TestOnly
    fun overrideLicenseOutThreshold(threshold: Double?) {
        // Applies the same check and division, so 80.0 gives 0.8. Null or an out-of-range value
        // falls back to the configured threshold.
        licenseOutThresholdOverride = threshold?.takeIf { it in 1.0..99.0 }?.div(100)
    }

    private val licenseOutThreshold: Double?
        get() = licenseOutThresholdOverride ?: _licenseOutThreshold

    /**
     * A single thread runs the checks one after another, so lastSentRunningOutEmail is touched
     * only from it.
     */
    private val notificationExecutor: ExecutorServiceWrapperWithExceptionLogger =
        Executors.newSingleThreadScheduledExecutor(namedFactory(decodeString(3050, 24401))).withExceptionLogger()

    override fun created(context: ApplicationContext) {
        // Decided once, at creation. If no threshold is set then, nothing is scheduled, even if an
        // override is set later. The first check runs an hour after start.
        if (licenseOutThreshold != null) {
            notificationExecutor.scheduleAtFixedRate(
                    { showAndSendNotification() },
                    1, 1, TimeUnit.HOURS
            )
        }
    }

    override fun destroyed(context: ApplicationContext) {
        notificationExecutor.shutdownNow()
    }

    /**
     * Only products with a licence of positive balance are counted. The first value counts the
     * tickets naming the product. The second sums usageCount over every licence whose productName
     * is the product or whose products map contains it.
     */
    private fun productsAndUsage(): Map<Pair<String, String>, Pair<Int, Int>> {
        val currentState = hashMapOf<License, Counter>()
        Server.forEachLicense { li, usage ->
            currentState[li] = usage
        }

        // When licences share a product name, the last one iterated supplies the signature.
        val products = currentState.keys.associate { it.productName to it.signature }

        val productsLicensed = currentState.filter { it.value.balance > 0 }.keys.map { it.productName }

        val tickets = Server.ticketsById.values.flatMap { group ->
            group.usage.keys + group.members.productNames
        }
            .filter { it in productsLicensed }
            .groupingBy { it }
            .eachCount()

        val countByLicense = productsLicensed.associateWith { p ->
            currentState.entries
                    .filter { it.key.productName == p || it.key.products.containsKey(p) }
                    .sumBy { it.value.usageCount }
        }

        // Products without a ticket drop out. The !! lookups hold because every ticket product
        // passed the productsLicensed filter.
        return tickets
                .mapValues { (p, count) -> count to countByLicense[p]!! }
                .mapKeys { (p, _) -> p to products[p]!! }
    }

    fun overusedLicenses(): Map<Pair<String, String>, Pair<Int, Int>> {
        if (licenseOutThreshold == null) return emptyMap()

        return productsAndUsage()
                .filter { (_, counts) ->
                    counts.first.toDouble() / counts.second >= licenseOutThreshold!!
                }
    }

    /**
     * Keyed by product name; holds the time that product last triggered a notice.
     */
    private val lastSentRunningOutEmail = hashMapOf<String, DateTime>()

    private fun showAndSendNotification() {
        // signature is the (product, signature) pair, and only the product is the key. Products
        // notified within the last day are skipped.
        val toNotify = overusedLicenses().filter { (signature, _) ->
            lastSentRunningOutEmail[signature.first].let { it == null || it.plusDays(1).isBeforeNow }
        }
        for ((productAndSig, overuse) in toNotify) {
            val (product, signature) = productAndSig
            // Licences left, e.g. 10 counted against 8 tickets gives 2.
            val diff = overuse.second - overuse.first
            val msg = EmailSender.buildMessage(signature, diff)
            // Swaps the count for a decoded string and uses the result as the regex that
            // addInfoMessage's predicate tests existing messages with.
            val pat = Regex(msg.replace(diff.toString(), decodeString(3049, 28731)))
            Server.addInfoMessage(InfoMessage.warn(msg, false)) {
                pat.matches(it.msg)
            }
            // The dashboard warning is added regardless; the mail goes out only when LicenseChecks
            // finds a server and recipients.
            if (LicenseChecks.mailSettings() != null) {
                EmailSender.sendEmail(product, signature, diff)
            }
            // Recorded only after sending, so if sendEmail throws, the product is retried on the
            // next hourly run.
            lastSentRunningOutEmail[product] = DateTime.now()
        }
    }
}
