package com.jetbrains.ls.floating.reporting

import com.jetbrains.ls.floating.config.FLSReportingConfig
import com.jetbrains.ls.floating.reporting.Serialization.mapper
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import org.jetbrains.intdev.utils.kotlin.RandomCode
import org.joda.time.DateTime
import org.joda.time.Period
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path

object ResultStorage : ApplicationContextMonitor {
    // Per-position mask applied while unpacking the stored string table
    private val STRING_MASK = intArrayOf(11, 20, 76, 24, 46, 101, 71)

    // Seed table selected by the first character of a packed string
    private val STRING_KEYS = intArrayOf(
        228, 219, 154, 20, 226, 131, 207, 104, 241, 115, 238, 95, 17, 40, 209, 55,
        121, 47, 15, 108, 42, 63, 60, 7, 8, 26, 197, 118, 242, 72, 233, 107,
        67, 45, 134, 212, 155, 227, 11, 98, 232, 99, 30, 53, 206, 97, 251, 222,
        23, 231, 176, 77, 132, 185, 137, 117, 5, 6, 211, 44, 89, 114, 180, 234,
        92, 216, 119, 208, 150, 202, 166, 38, 188, 50, 62, 96, 12, 130, 78, 164,
        193, 220, 221, 76, 167, 195, 106, 157, 178, 116, 168, 86, 243, 27, 31, 103,
        213, 41, 81, 37, 244, 102, 33, 2, 152, 135, 205, 129, 19, 175, 136, 125,
        191, 79, 186, 22, 52, 36, 24, 174, 133, 58, 214, 146, 70, 165, 48, 184,
        225, 0, 229, 71, 145, 198, 51, 143, 113, 223, 190, 181, 69, 248, 122, 124,
        169, 239, 75, 187, 250, 9, 160, 245, 10, 171, 35, 111, 247, 112, 57, 68,
        149, 236, 14, 177, 126, 18, 252, 109, 65, 128, 182, 59, 34, 46, 88, 29,
        4, 204, 179, 201, 120, 16, 203, 194, 199, 237, 90, 85, 101, 147, 25, 142,
        110, 210, 161, 83, 215, 170, 159, 13, 74, 80, 254, 1, 87, 3, 138, 94,
        28, 217, 123, 61, 173, 64, 192, 148, 39, 162, 140, 163, 172, 158, 49, 100,
        230, 105, 93, 200, 151, 249, 235, 141, 144, 153, 224, 255, 189, 240, 253, 84,
        218, 196, 32, 139, 21, 56, 54, 73, 127, 91, 43, 66, 183, 82, 246, 156
    )

    private val packedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(33)

    internal val LOG: Logger = LoggerFactory.getLogger(decodeString(19069, -22570))

    private val root by lazy { File("reporting") }
    private val lastUploadedFile by lazy { File(root, "lastUploaded") }

    override fun destroyed(context: ApplicationContext) {}

    override fun created(context: ApplicationContext) {
        val first = getFirstResult()
        val last = getLastResult()
        val lastUploaded = getLastUploaded()
        val f = first?.time?.toString(decodeString(19055, 3534))
        val l = last?.time?.toString(decodeString(19049, -9423))
        val u = lastUploaded?.toString(decodeString(19049, -9423))
        LOG.info(decodeString(19047, 32086) + f + decodeString(19064, -27245) + l + decodeString(19044, -14535) + u)
    }

    fun getResultsToUpload(): List<IntervalResult> {
        val lastUploaded = getLastUploaded()
        val last = getLastResult() ?: return emptyList()
        val lastDone = last.time?.plusMinutes(FLSReportingConfig.saveInterval) ?: return emptyList()
        
        val result = mutableListOf<IntervalResult>()
        var cur = lastUploaded?.plusMinutes(FLSReportingConfig.saveInterval) ?: getFirstResult()!!.time
        while (cur < lastDone) {
            val results = tryGetResults(cur, true)
            if (results != null) {
                result.add(results)
                cur = cur.plusMinutes(FLSReportingConfig.saveInterval)
            } else {
                cur = cur.plusHours(1)
            }
        }
        return result
    }

    fun setUploaded(result: IntervalResult) {
        setLastUploaded(result.time)
    }

    fun getResultsByPeriodForReport(startTime: DateTime, endTime: DateTime, groupingPeriod: Period): ArrayList<IntervalResult> {
        val result = arrayListOf<IntervalResult>()
        var cur = startTime
        var curIntervalResult = IntervalResult(startTime)
        result.add(curIntervalResult)
        while (cur <= endTime) {
            var newResults: IntervalResult? = null
            if (curIntervalResult.time.plus(groupingPeriod) > cur) {
                newResults = tryGetResults(cur, false)
            } else {
                curIntervalResult = IntervalResult(cur)
                result.add(curIntervalResult)
                newResults = tryGetResults(cur, false)
            }
            newResults?.let { curIntervalResult.addFrom(it) }
            cur = cur.plusMinutes(FLSReportingConfig.saveInterval)
        }

        return result
    }

    fun getLastUploaded(): DateTime? {
        synchronized(lastUploadedFile) {
            if (lastUploadedFile.exists()) {
                try {
                    return DateTime.parse(lastUploadedFile.readText())
                } catch (e: Throwable) {
                    LOG.error(decodeString(19041, 1708), e)
                }
            }
            return null
        }
    }

    private fun setLastUploaded(time: DateTime) = synchronized(lastUploadedFile) {
        try {
            lastUploadedFile.writeText(time.toString())
            LOG.info(decodeString(19051, -19358) + time.toString(decodeString(19049, -9423)))
        } catch (e: Throwable) {
            LOG.error(decodeString(19061, 10975), e)
        }
    }

    fun iterateStorage(isReversed: Boolean = false, processResult: (IntervalResult) -> Boolean) {
        root.listFiles()?.let { years ->
            iterateStorageSortByReversed(years, isReversed)
            for (year in years) {
                year.listFiles()?.let { months ->
                    iterateStorageSortByReversed(months, isReversed)
                    for (month in months) {                        
                        month.listFiles()?.let { days ->
                            iterateStorageSortByReversed(days, isReversed)
                            for (day in days) {
                                val currentResult = tryReadResultsFrom(day) ?: continue
                                if (!processResult(currentResult)) {
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun iterateStorageSortByReversed(files: Array<File>, isReversed: Boolean) {
        if (isReversed) {
            files.sortByDescending { it.name } // process the latest first
        } else {
            files.sortBy { it.name }
        }
    }

    fun getLastResult(): IntervalResult? {
        var result: IntervalResult? = null
        iterateStorage(true) {
            result = it
            false
        }
        return result
    }

    fun getFirstResult(): IntervalResult? {
        var result: IntervalResult? = null
        iterateStorage {
            result = it
            false
        }
        return result
    }

    fun saveResults(res: IntervalResult) {
        LOG.info(decodeString(19060, -15059) + res.time.toString(decodeString(19049, -9423)))
        synchronized(root) {
            try {
                var local = getFileToSave(res.time)
                for (i in 1..10) {
                    if (!local.exists()) {
                        mapper.writeValue(local, res)
                        return
                    }
                    local = File(local.parent, local.nameWithoutExtension + "" + RandomCode.next())
                }
                LOG.error(decodeString(19052, 14106) + res.time.toString(decodeString(19049, -9423)) + decodeString(19071, -7419))
            } catch (e: Throwable) {
                LOG.error(decodeString(19050, -19813) + res.time.toString(decodeString(19049, -9423)), e)
            }
        }
    }

    fun tryGetResults(time: DateTime, forUploads: Boolean): IntervalResult? {
        getFiles(time).use { stream ->
            var result = IntervalResult(time)
            var found = false
            stream.asSequence().mapNotNull { tryReadResultsFrom(it.toFile()) }.forEach { p ->
                found = true
                result = if (forUploads) result.addFromForUsage(p) else result.addFrom(p)
            }
            return if (found) result else null
        }
    }

    private fun tryReadResultsFrom(file: File): IntervalResult? {
        synchronized(file.absolutePath.intern()) {
            if (file.exists()) {
                try {
                    return mapper.readValue(file, IntervalResult::class.java)
                } catch (e: Throwable) {
                    LOG.error(decodeString(19057, -23134) + file.absolutePath, e)
                }
            }
            return null
        }
    }

    private fun getFileToSave(time: DateTime): File {
        val folder = getFolder(time)
        return File(folder, time.toString(FLSReportingConfig.fileNameFormat))
    }

    private fun getFolder(time: DateTime): File {
        val yearFolder = File(root, String.format(decodeString(19058, 2399), time.year))
        yearFolder.mkdirs()
        val monthFolder = File(yearFolder, String.format(decodeString(19048, 14450), time.monthOfYear))
        monthFolder.mkdirs()
        return monthFolder
    }

    private fun getFiles(time: DateTime): DirectoryStream<Path> {
        val folder = getFolder(time)
        val series = time.toString(FLSReportingConfig.fileNameFormat)
        val toScan = folder.toPath()
        return Files.newDirectoryStream(toScan) { p ->
            p.fileName.toString().contains(series)
        }
    }

    // Builds the packed string table from its two stored segments
    private fun unpackStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(33)
        var count = unpackSegment("", 6, 17, strings, 0)
        count = unpackSegment("", 7, 22, strings, count)
        return strings
    }

    // Each chunk is followed by a character holding the next chunk's length
    private fun unpackSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var offset = 0
        var length = firstLength
        while (true) {
            val chars = data.substring(offset, offset + length).toCharArray()
            for (j in chars.indices) {
                chars[j] = (chars[j].code xor (key xor STRING_MASK[j % 7])).toChar()
            }
            out[count++] = String(chars).intern()
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    // Decodes and caches one entry of the packed string table
    private fun decodeString(id: Int, seed: Int): String {
        val index = (id xor 0x4a7c) and 0xffff
        decodedStrings[index]?.let { return it }
        val chars = packedStrings[index]!!.toCharArray()
        val shift = STRING_KEYS[chars[0].code and 0xff]
        var even = (seed and 0xff) - shift
        if (even < 0) {
            even += 256
        }
        var odd = ((seed and 0xffff) ushr 8) - shift
        if (odd < 0) {
            odd += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor even).toChar()
                even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor odd).toChar()
                odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
            }
        }
        val decoded = String(chars).intern()
        decodedStrings[index] = decoded
        return decoded
    }

}
