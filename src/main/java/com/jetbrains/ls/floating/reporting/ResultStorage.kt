/*
 * Stores each saving interval's IntervalResult as a JSON file in a year folder and a month folder
 * under FLStandaloneResults, named by the interval's start time in the configured format.
 * ReportingQueue hands finished intervals to saveResults. getResultsToUpload walks from just after
 * the time in lastUploaded.txt to the newest stored interval, and setUploaded moves that marker
 * forward. getResultsByPeriodForReport merges intervals into report buckets. Lookups step through
 * time by saveInterval, so a file is found only when its time falls on that grid from the starting
 * point. Writing and reading result files share the root lock, and the marker file has its own
 * lock.
 */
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

    // Encoded string table, filled once from the packed blocks below
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Decoded text by slot, filled lazily by decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(35)

    internal val LOG : Logger = LoggerFactory.getLogger(decodeString(21700, 19709))

    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private val root: File by lazy {
        File("FLStandaloneResults")
    }
    private val lastUploadedFile : File  by lazy {
        File("$root/lastUploaded.txt")
    }

    override fun destroyed(context: ApplicationContext) {
    }

    /**
     * Only logs the times of the first stored result, the last stored result and the last upload
     * at start-up; each may be null.
     */
    override fun created(context: ApplicationContext) {
        val lastTime = getFirstResult()?.time
        val lastSaved = getLastResult()?.time
        val lastUploaded = getLastUploaded()

        LOG.info(decodeString(21713, -13360) + lastTime?.toString(decodeString(21721, 29492)) + decodeString(21704, -16049) + lastSaved?.toString(decodeString(21721, 29492)) + decodeString(21701, 16430) + lastUploaded?.toString(decodeString(21721, 29492)))
    }

    /**
     * Returns stored intervals after the last upload, up to and including the newest one. The scan
     * starts one interval after the marker, or at the oldest result when there is no marker. For
     * example, marker 10:00, newest 11:00 and a 30-minute interval give lookups at 10:30 and
     * 11:00. Empty slots are skipped, and results carry usage counts only, without users or
     * addresses.
     */
    fun getResultsToUpload(): List<IntervalResult> {
        val lastUploaded = getLastUploaded()
        // Adding one interval makes the loop bound exclusive while still reaching the newest
        // result.
        val lastTime = (getLastResult()?.time?.plusMinutes(FLSReportingConfig.saveInterval)) ?: return listOf()
        // The !! relies on storage being non-empty, which the previous line checked.
        var current = lastUploaded?.plusMinutes(FLSReportingConfig.saveInterval) ?: getFirstResult()!!.time
        val result = mutableListOf<IntervalResult>()
        while (current < lastTime) {
            val results = tryGetResults(current, true)
            if (results != null) {
                result.add(results)
            }
            current = current.plusMinutes(FLSReportingConfig.saveInterval)
        }
        return result
    }

    /**
     * Only the time is kept. A failed write is logged, so the marker stays behind and those
     * intervals come up again.
     */
    fun setUploaded(result: IntervalResult){
        setLastUploaded(result.time)
    }

    /**
     * Starts a bucket at startTime and merges each step up to and including endTime, users and
     * addresses included. A new bucket begins at the first step at least groupingPeriod after the
     * current bucket's start. For example, a start at 00:00, 60-minute steps, a one-day period and
     * an end 47 hours later give two buckets. The first bucket exists even when empty.
     */
    fun getResultsByPeriodForReport(startTime: DateTime, endTime: DateTime, groupingPeriod: Period) : ArrayList<IntervalResult> {
        val result = ArrayList<IntervalResult>()
        var currentTime = startTime
        var currentAggregationResults = IntervalResult(startTime)
        result.add(currentAggregationResults)
        while (currentTime <= endTime) {
            if (currentAggregationResults.time.plus(groupingPeriod) <= currentTime) {
                currentAggregationResults = IntervalResult(currentTime)
                result.add(currentAggregationResults)
            }
            val timeResult = tryGetResults(currentTime, false)
            if (timeResult != null)
                currentAggregationResults.addFrom(timeResult)
            currentTime = currentTime.plusMinutes(FLSReportingConfig.saveInterval)
        }
        return result
    }

    /**
     * Returns null when the marker is missing, unreadable or unparsable; failures are logged, not
     * thrown.
     */
    fun getLastUploaded() : DateTime? {
        synchronized(lastUploadedFile) {
            try {
                if (lastUploadedFile.exists()) {
                    val txt = lastUploadedFile.readText()
                    // The file holds DateTime.toString output in ISO form, which DateTime.parse
                    // reads back.
                    val parsed = DateTime.parse(txt)
                    return parsed
                }
            } catch (e: Throwable) {
                LOG.error(decodeString(21710, 3871), e)
            }
        }
        return null
    }

    private fun setLastUploaded(time: DateTime) {
        synchronized(lastUploadedFile) {
            try {
                lastUploadedFile.writeText(time.toString())
                LOG.info(decodeString(21712, -961) + time.toString(decodeString(21702, -24131)))
            } catch (e: Throwable) {
                LOG.error(decodeString(21741, 13614), e)
            }
        }
    }

    /**
     * Visits results year by year, month by month and file by file in name order, newest first
     * when reversed, until processResult returns false. Files that cannot be read are skipped.
     * Name order matches time order only while names sort that way.
     */
    fun iterateStorage(isReversed: Boolean = false, processResult : (IntervalResult) -> Boolean) {
        // structure as in getFolder/getFileToSave
        root.listFiles()?.also {
            sortByReversed(it, isReversed)
            val years = it
            for(year in years) {
                year.listFiles()?.also {
                    sortByReversed(it, isReversed)
                    val months = it
                    for(month in months) {
                        month.listFiles()?.also {
                            sortByReversed(it, isReversed)
                            val files = it
                            for(file in files) {
                                val current = tryReadResultsFrom(file) ?: continue
                                val processedResult = processResult(current)
                                if(!processedResult)
                                    return
                            }
                        }
                    }
                }
            }
        }
    }

    private fun sortByReversed(files: Array<File>, isReversed: Boolean) {
        if(isReversed)
            files.sortByDescending { it.name }
        else
            files.sortBy { it.name }
    }

    /**
     * Stops at the first readable file from the newest end; null when storage is empty.
     */
    fun getLastResult(): IntervalResult? {
        var res: IntervalResult? = null
        iterateStorage(true) {
            res = it
            return@iterateStorage false
        }
        return res
    }

    /**
     * Same as getLastResult, but from the oldest end.
     */
    fun getFirstResult(): IntervalResult? {
        var res: IntervalResult? = null
        iterateStorage(false) {
            res = it
            return@iterateStorage false
        }
        return res
    }

    /**
     * Writes the result as JSON to its interval's file. If the name is taken, a random suffix goes
     * after the base name, keeping the base itself, and the write is retried. Up to ten names are
     * tried, the plain one first. tryGetResults later merges every file whose name starts with the
     * interval name.
     */
    fun saveResults(res: IntervalResult) {
        LOG.info(decodeString(21715, 13887) + res.time.toString(decodeString(21721, 29492)))
        // The search for a free name and the write share one lock, so two saves cannot pick the
        // same name.
        synchronized(root) {
            try {
                var current = getFileToSave(res.time)
                for (i in 1..10) {
                    if (!current.exists()) {
                        mapper.writeValue(current, res)
                        return
                    } else {
                        current = File(current.parent, current.nameWithoutExtension + "." + RandomCode.next())    // just shuffle file name
                    }
                }
                // Reached only when all ten names exist; the result is then dropped, with an error
                // logged.
                LOG.error(decodeString(21705, -17903) + res.time.toString(decodeString(21721, 29492)) + decodeString(21698, 5438))
            } catch (t: Throwable) {
                LOG.error(decodeString(21726, -13693) + res.time.toString(decodeString(21721, 29492)), t)
            }
        }
    }

    /**
     * Merges every file for the interval's name. With forUploads only usage counts are merged;
     * otherwise users and addresses are too. Returns null when no file could be read, which tells
     * an empty slot apart from zero usage.
     */
    fun tryGetResults(time: DateTime, forUploads : Boolean): IntervalResult? {
        var result = IntervalResult(time)
        var found = false
        // use closes the directory stream even if reading throws.
        getFiles(time).use {
            it.forEach { f ->
                val r = tryReadResultsFrom(f.toFile())
                if(r != null) {
                    found = true
                    if(forUploads)
                        result = result.addFromForUsage(r)
                    else
                        result = result.addFrom(r)
                }
            }
        }
        if (found) {
            return result
        } else {
            return null
        }
    }

    /**
     * Returns null for a missing or unreadable file, logging read failures.
     */
    private fun tryReadResultsFrom(file: File) : IntervalResult? {
        // the lock saveResults holds, so a file is never read while it is written
        synchronized(root) {
            try {
                if(file.exists())
                    return mapper.readValue(file, IntervalResult::class.java)
            } catch (e: Throwable) {
                LOG.error(decodeString(21718, -12580) + file.absolutePath, e)
            }
            return null
        }
    }

    private fun getFileToSave(time: DateTime): File {
        // The format decides which times share a file. With "dd-HH", 14:00 and 14:30 both map to
        // "05-14", and saveResults then adds a suffix.
        return File(getFolder(time), time.toString(FLSReportingConfig.fileNameFormat))
    }

    private fun getFolder(time: DateTime): File {
        val res = File(root, String.format(decodeString(21696, 32239), time.year))
        // Creates the folders as a side effect, so lookups through getFiles can leave empty
        // folders behind.
        res.mkdirs()
        val month = File(res, String.format(decodeString(21716, -17612), time.monthOfYear))
        month.mkdirs()
        return month
    }

    private fun getFiles(time: DateTime): DirectoryStream<Path> {
        val folder = getFolder(time)
        val fileName = time.toString(FLSReportingConfig.fileNameFormat)
        // Prefix matching picks up the suffixed files from saveResults as well as the plain one.
        return Files.newDirectoryStream(folder.toPath(), { it.toFile().isFile && it.toFile().name.startsWith(fileName) })
    }

    /**
     * Fills the 35 slots from two packed blocks, the second starting where the first stopped.
     */
    private fun decodeStringTable(): Array<String?> {
        val table = arrayOfNulls<String>(35)
        val count = decodeBlock(table, 0, "", 35, 116)
        decodeBlock(table, count, "", 25, 33)
        return table
    }

    // Splits a length-prefixed block into strings, each xor-ed with a cycling key
    private fun decodeBlock(table: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            // Steps past the length character that precedes each chunk.
            index++
            val chars = block.substring(index, index + length).toCharArray()
            for (j in chars.indices) {
                val cycle = when (j % 7) {
                    0 -> 109
                    1 -> 124
                    2 -> 39
                    3 -> 40
                    4 -> 74
                    5 -> 41
                    else -> 42
                }
                // The mask depends on position mod 7, so the xor pattern repeats every seven
                // characters.
                chars[j] = (chars[j].code xor (key xor cycle)).toChar()
            }
            table[count++] = String(chars).intern()
            index += length
            if (index >= block.length)
                // The total count of filled slots, used as the start of the next block.
                return count
            length = block[index].code
        }
    }

    // Decodes a table entry on first use and caches it
    private fun decodeString(id: Int, seed: Int): String {
        // Ids must map into 0..34, the table's size.
        val index = (id xor 0x54cf) and 0xffff
        decodedStrings[index]?.let { return it }
        val chars = encodedStrings[index]!!.toCharArray()
        // substitute turns the first character's low byte into the start shift for both keys.
        val shift = substitute(chars[0].code and 0xff)
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0)
            evenKey += 256
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0)
            oddKey += 256
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Each key is rotated right by 3 within a byte and mixed with the character just
                // decoded.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        val decoded = String(chars).intern()
        decodedStrings[index] = decoded
        return decoded
    }

    /**
     * Used only by decodeString; its input is masked to 0..255, so only 255 reaches the else
     * branch.
     */
    private fun substitute(value: Int): Int {
        return when (value) {
            0 -> 176
            1 -> 95
            2 -> 134
            3 -> 150
            4 -> 230
            5 -> 98
            6 -> 163
            7 -> 96
            8 -> 54
            9 -> 38
            10 -> 113
            11 -> 12
            12 -> 13
            13 -> 188
            14 -> 107
            15 -> 231
            16 -> 149
            17 -> 172
            18 -> 3
            19 -> 37
            20 -> 236
            21 -> 44
            22 -> 14
            23 -> 162
            24 -> 2
            25 -> 223
            26 -> 195
            27 -> 102
            28 -> 39
            29 -> 63
            30 -> 9
            31 -> 143
            32 -> 22
            33 -> 217
            34 -> 40
            35 -> 243
            36 -> 167
            37 -> 103
            38 -> 138
            39 -> 151
            40 -> 93
            41 -> 47
            42 -> 33
            43 -> 175
            44 -> 204
            45 -> 244
            46 -> 196
            47 -> 7
            48 -> 221
            49 -> 155
            50 -> 29
            51 -> 177
            52 -> 83
            53 -> 58
            54 -> 205
            55 -> 71
            56 -> 148
            57 -> 72
            58 -> 131
            59 -> 108
            60 -> 68
            61 -> 18
            62 -> 210
            63 -> 213
            64 -> 114
            65 -> 214
            66 -> 67
            67 -> 253
            68 -> 88
            69 -> 133
            70 -> 161
            71 -> 21
            72 -> 211
            73 -> 135
            74 -> 168
            75 -> 218
            76 -> 207
            77 -> 126
            78 -> 119
            79 -> 87
            80 -> 109
            81 -> 198
            82 -> 199
            83 -> 164
            84 -> 43
            85 -> 86
            86 -> 19
            87 -> 27
            88 -> 10
            89 -> 51
            90 -> 159
            91 -> 183
            92 -> 97
            93 -> 46
            94 -> 157
            95 -> 174
            96 -> 90
            97 -> 153
            98 -> 173
            99 -> 201
            100 -> 237
            101 -> 254
            102 -> 15
            103 -> 6
            104 -> 215
            105 -> 226
            106 -> 64
            107 -> 156
            108 -> 194
            109 -> 110
            110 -> 200
            111 -> 179
            112 -> 186
            113 -> 180
            114 -> 191
            115 -> 121
            116 -> 53
            117 -> 25
            118 -> 192
            119 -> 246
            120 -> 209
            121 -> 146
            122 -> 154
            123 -> 241
            124 -> 238
            125 -> 240
            126 -> 128
            127 -> 117
            128 -> 1
            129 -> 187
            130 -> 208
            131 -> 129
            132 -> 245
            133 -> 227
            134 -> 235
            135 -> 42
            136 -> 49
            137 -> 228
            138 -> 165
            139 -> 81
            140 -> 59
            141 -> 70
            142 -> 125
            143 -> 0
            144 -> 17
            145 -> 249
            146 -> 16
            147 -> 166
            148 -> 229
            149 -> 55
            150 -> 80
            151 -> 89
            152 -> 41
            153 -> 94
            154 -> 45
            155 -> 34
            156 -> 105
            157 -> 61
            158 -> 127
            159 -> 139
            160 -> 60
            161 -> 69
            162 -> 178
            163 -> 144
            164 -> 57
            165 -> 75
            166 -> 92
            167 -> 8
            168 -> 82
            169 -> 74
            170 -> 171
            171 -> 132
            172 -> 225
            173 -> 193
            174 -> 234
            175 -> 185
            176 -> 112
            177 -> 247
            178 -> 169
            179 -> 84
            180 -> 101
            181 -> 99
            182 -> 189
            183 -> 32
            184 -> 182
            185 -> 65
            186 -> 142
            187 -> 224
            188 -> 255
            189 -> 78
            190 -> 190
            191 -> 85
            192 -> 120
            193 -> 28
            194 -> 104
            195 -> 181
            196 -> 152
            197 -> 248
            198 -> 137
            199 -> 30
            200 -> 239
            201 -> 252
            202 -> 122
            203 -> 141
            204 -> 251
            205 -> 216
            206 -> 52
            207 -> 233
            208 -> 26
            209 -> 79
            210 -> 35
            211 -> 62
            212 -> 203
            213 -> 106
            214 -> 170
            215 -> 124
            216 -> 115
            217 -> 206
            218 -> 118
            219 -> 250
            220 -> 36
            221 -> 31
            222 -> 136
            223 -> 66
            224 -> 197
            225 -> 242
            226 -> 123
            227 -> 145
            228 -> 116
            229 -> 76
            230 -> 24
            231 -> 232
            232 -> 77
            233 -> 48
            234 -> 130
            235 -> 184
            236 -> 158
            237 -> 23
            238 -> 222
            239 -> 219
            240 -> 220
            241 -> 20
            242 -> 147
            243 -> 11
            244 -> 56
            245 -> 50
            246 -> 212
            247 -> 4
            248 -> 100
            249 -> 140
            250 -> 73
            251 -> 111
            252 -> 202
            253 -> 91
            254 -> 160
            else -> 5
        }
    }

}
