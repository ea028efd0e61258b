package com.jetbrains.ls.floating.reporting

import com.jetbrains.ls.floating.license.LicenseCounter
import com.jetbrains.ls.floating.license.LicenseKey
import com.jetbrains.ls.floating.license.LicenseTicketManager
import com.jetbrains.ls.floating.mail.LicensesRunningOutEmail
import com.jetbrains.ls.floating.mail.MailSettings
import com.jetbrains.ls.responses.InfoMessage
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import org.jetbrains.intdev.utils.kotlin.thread.ExecutorServiceWrapperWithExceptionLogger
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.DateTime
import cylera.konfy.GlobalKonfy
import cylera.konfy.provider.ConfigProvider
import kotlin.text.Regex

object LicensesRunningOutNotification : ApplicationContextMonitor {
    // Per-character xor values used when unpacking the packed string segments
    private val STRING_XOR_TABLE = intArrayOf(26, 59, 19, 73, 113, 48, 13)

    // Initial key offsets for decryptString, selected by the first character of the encrypted string
    private val STRING_KEY_TABLE = intArrayOf(
        223, 66, 59, 1, 156, 212, 166, 37, 93, 36,
        171, 210, 238, 84, 189, 244, 12, 141, 169, 143,
        57, 41, 83, 217, 136, 196, 38, 201, 177, 179,
        47, 26, 19, 235, 82, 127, 104, 5, 51, 31,
        29, 11, 103, 46, 178, 45, 23, 245, 153, 186,
        102, 124, 140, 61, 167, 215, 110, 128, 152, 192,
        34, 0, 157, 126, 122, 138, 77, 132, 130, 146,
        8, 98, 88, 170, 240, 158, 135, 68, 108, 180,
        91, 90, 15, 225, 252, 70, 237, 80, 113, 137,
        96, 221, 129, 232, 30, 43, 181, 242, 79, 239,
        159, 162, 58, 155, 18, 120, 173, 133, 172, 214,
        184, 42, 39, 144, 200, 24, 249, 65, 87, 20,
        222, 81, 234, 174, 119, 145, 56, 62, 248, 134,
        148, 190, 139, 131, 227, 22, 101, 164, 106, 142,
        176, 33, 107, 13, 193, 241, 246, 73, 111, 149,
        114, 154, 211, 168, 3, 233, 74, 2, 187, 32,
        55, 71, 14, 118, 4, 78, 109, 183, 165, 203,
        250, 195, 218, 253, 17, 97, 243, 35, 220, 44,
        247, 9, 27, 49, 28, 199, 163, 16, 123, 254,
        116, 213, 147, 21, 86, 121, 117, 105, 205, 236,
        40, 53, 160, 229, 95, 216, 230, 204, 85, 6,
        191, 64, 161, 185, 224, 75, 10, 194, 7, 251,
        202, 60, 54, 69, 207, 175, 52, 198, 92, 150,
        226, 206, 48, 151, 182, 228, 231, 209, 100, 188,
        25, 112, 99, 115, 63, 72, 255, 208, 219, 50,
        67, 125, 89, 76, 197, 94
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(11)

    private val _licenseOutThreshold: Double? by ConfigProvider.PropertyProvider(
        GlobalKonfy,
        decryptString(16388, 2743),
        null,
        { value: Double? -> value?.takeIf { 1.0 <= it && it <= 99.0 }?.div(100) },
        Double::class
    )
    private var licenseOutThresholdOverride: Double? = null
    fun overrideLicenseOutThreshold(threshold: Double?) {
        licenseOutThresholdOverride = threshold?.takeIf { 1.0 <= it && it <= 99.0 }?.div(100)
    }
    private val licenseOutThreshold get() = licenseOutThresholdOverride ?: _licenseOutThreshold

    private val notificationExecutor: ExecutorServiceWrapperWithExceptionLogger = withExceptionLogger(Executors.newSingleThreadScheduledExecutor(namedFactory(decryptString(16392, 20393))))
    private var lastSentRunningOutEmail: HashMap<String, DateTime> = hashMapOf()


    override fun created(context: ApplicationContext) {
        if (licenseOutThreshold != null) {
            notificationExecutor.scheduleAtFixedRate(::showAndSendNotification, 1, 1, TimeUnit.HOURS)
        }
    }

    override fun destroyed(context: ApplicationContext) {
        notificationExecutor.shutdownNow()
    }

    private fun productsAndUsage(): Map<Pair<String, String>, Pair<Int, Int>> {
        val activeProviders = HashMap<LicenseKey, LicenseCounter>().also {
            LicenseTicketManager.forEachLicenseCounter { licenseKey, licenseCounter ->
                it[licenseKey] = licenseCounter
            }
        }

        val allEditions = activeProviders.keys.associate { it.product to it.edition }
        val activeProviderBuildNumbers = activeProviders.filterValues { it.count > 0 }.map { it.key.product }

        val allAvailableProducts = LicenseTicketManager.getTicketsById().values
            .flatMap { formerTicket ->
                (formerTicket.includedProducts.keys + formerTicket.license.product)
            }
        val availableProductsThatAreAlsoUsed = allAvailableProducts.filter { it in activeProviderBuildNumbers }
        val countOfTicketsPerActiveProduct = availableProductsThatAreAlsoUsed.groupingBy { it }.eachCount()

        val usageOfActiveProviders = activeProviderBuildNumbers.associate { buildNumber ->
            buildNumber to activeProviders
                .filterKeys { it.product == buildNumber || it.includedProducts.containsKey(buildNumber) }
                .values.sumOf { it.used }
        }

        return countOfTicketsPerActiveProduct
            .mapValues { it.value to usageOfActiveProviders[it.key]!! }
            .mapKeys { it.key to allEditions[it.key]!! }
    }

    fun overusedLicenses(): Map<Pair<String, String>, Pair<Int, Int>> {
        if (licenseOutThreshold == null) return emptyMap()
        return productsAndUsage().filter { (_, usage) ->
            val (used, available) = usage
            used / available.toDouble() >= licenseOutThreshold!!
        }
    }

    private fun showAndSendNotification() {
        val overused = overusedLicenses()
        val usedInPeriod = overused.filter { dto ->
            val lastSentAt = lastSentRunningOutEmail[dto.key.first]
            lastSentAt == null || lastSentAt.plusDays(1).isBeforeNow
        }
        usedInPeriod.forEach {
            val (licenseProduct, licenseEdition) = it.key
            val licensesLeft = it.value.second - it.value.first
            val msgWithUsageStats = LicensesRunningOutEmail.format(licenseEdition, licensesLeft)

            val messageWithoutUsageStats = msgWithUsageStats.replace(licensesLeft.toString(), decryptString(16387, 16731))
            val regex = Regex(messageWithoutUsageStats)

            LicenseTicketManager.addInfoMessage(InfoMessage.warn(msgWithUsageStats, false)) { regex.matches(it.msg) }

            if (MailSettings.sender() != null) {
                LicensesRunningOutEmail.sendMessage(licenseProduct, licenseEdition, licensesLeft)
            }

            lastSentRunningOutEmail[licenseProduct] = DateTime.now()
        }
    }

    // Splits the packed segments into length-prefixed chunks and xor-decodes each chunk
    private fun unpackStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(11)
        var count = 0
        for ((packed, firstLength, key) in listOf(Triple("", 19, 52), Triple("", 7, 89))) {
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor STRING_XOR_TABLE[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset >= packed.length) break
                chunkLength = packed[offset].code
            }
        }
        return strings
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(id: Int, key: Int): String {
        val index = (id xor 0x4002) and 0xffff
        decryptedStrings[index]?.let { return it }
        val chars = encryptedStrings[index]!!.toCharArray()
        val seed = STRING_KEY_TABLE[chars[0].code and 0xff]
        var evenKey = (key and 0xff) - seed
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((key and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
            oddKey += 256
        }
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        val decrypted = String(chars).intern()
        decryptedStrings[index] = decrypted
        return decrypted
    }
}
