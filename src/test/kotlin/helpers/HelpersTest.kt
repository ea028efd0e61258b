/*
 * Unit tests for helper code: caches and lazy delegates, date and duration formatting, MIME part
 * inspection, resource bundles, storages and buffers, number padding and search queries, CSV
 * writing, entity change hooks, LDIF parsing and the private-duplicates merge program. Several
 * helpers exist in two packages with the same role, and the tests call both versions to check that
 * they agree. The cache test depends on real sleeps measured against short expiry times. The merge
 * test runs a separate JVM inside a temporary directory.
 */
package helpers

import app.bundle.MapResourceBundle
import app.cache.ExpirableCache
import app.cache.KeyedMap
import app.cache.DualIndexCache
import app.cache.LazyValue
import app.cache.ResettableLazy
import app.cache.SafeLazy
import app.cache.childParts
import app.cache.contentBytes
import app.cache.decodedFileName
import app.cache.filterValues
import app.cache.findAttachment
import app.cache.groupBy
import app.cache.inlineImageSources
import app.cache.isAttachment
import app.cache.isPdfAttachment
import app.cache.isPlainText
import app.cache.subscribe
import app.format.toReadableDuration
import dallalio.cache.dates
import dallalio.cache.getBodyParts
import dallalio.cache.getInlineImageSources
import dallalio.cache.subscribeChanges
import dallalio.cache.toCache
import dallalio.csv.appendCSV
import dallalio.csv.appendLastCSV
import dallalio.ldap.parseLDIF
import dallalio.storage.MemoryStorage
import dallalio.storage.RepeatableStream
import dallalio.storage.Storage
import dallalio.utils.averageDateTime
import dallalio.utils.daysBetween
import dallalio.utils.modifyStringNumbersToCompare
import dallalio.utils.prepareSqlMatchQuery
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import javax.activation.DataHandler
import javax.activation.DataSource
import javax.mail.Session
import javax.mail.util.ByteArrayDataSource
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.jetbrains.exposed.dao.Entity
import org.jetbrains.exposed.dao.EntityChangeType
import org.jetbrains.exposed.dao.EntityClass
import org.jetbrains.exposed.sql.Column
import org.jetbrains.intdev.utils.kotlin.dsl.table.csv.parseCSV
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.Minutes
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import storage.FileStorage
import storage.SpillableBuffer

class HelpersTest {
    @Test
    fun `an expirable cache refreshes in the background and falls back when loading fails`() {
        // Each successful load returns the next count, so a refresh shows up as a larger value.
        val calls = AtomicInteger()
        // Setting this to 1 makes the loader throw, so the source appears to be down.
        val failing = AtomicInteger(0)
        // Values expire after 100 ms; the trailing lambda is the loader.
        val cache = ExpirableCache("test", Duration.millis(100), useNewRelicTrace = false) {
            if (failing.get() == 1) error("source down")
            calls.incrementAndGet()
        }
        // The cache serves as a property delegate, so each read of holder.value goes through it.
        val holder = object { val value: Int by cache }
        assertEquals(1, holder.value)
        // 350 ms spans several 100 ms expiry periods, so at least one background refresh should
        // have finished by now.
        Thread.sleep(350)
        assertTrue(holder.value > 1, "refreshed in the background")
        failing.set(1)
        val last = holder.value
        // Once the loader fails, refreshes must leave the last good value in place.
        Thread.sleep(250)
        assertEquals(last, holder.value, "a failed refresh keeps the value")
        // The expiry is an hour and the loader always throws, so the first read can only come from
        // the fallback of 42.
        val fallback = ExpirableCache("fallback", Duration.standardHours(1), fallback = 42, useNewRelicTrace = false) { error("never loads") }
        assertEquals(42, object { val value: Int by fallback }.value)
        // Without a fallback, the failed first load surfaces as IllegalStateException, the type
        // that error() throws in the loader.
        assertThrows<IllegalStateException> { object { val value: Int by ExpirableCache<Int>("none", Duration.standardHours(1), useNewRelicTrace = false) { error("x") } }.value }
    }

    @Test
    fun `case-insensitive maps and their builders`() {
        // toCache builds a map whose lookups ignore case, so 'ALPHA' finds 'Alpha'.
        val map = mapOf("Alpha" to 1, "beta" to 2).toCache()
        assertEquals(1, map["ALPHA"])
        // Two keys that differ only in case would collide, so building the map fails.
        assertThrows<IllegalStateException> { mapOf("a" to 1, "A" to 2).toCache() }
        // Grouping by first letter puts 'Apple' and 'avocado' under one key because keys ignore
        // case. The group keeps input order.
        val grouped: KeyedMap<MutableList<String>> = listOf("Apple", "avocado", "Banana").groupBy { it.take(1) }
        assertEquals(listOf("Apple", "avocado"), grouped["a"])
        // Only the group started by 'Banana' has a single element, and keys() reports its key in
        // lower case as 'b'.
        assertEquals(setOf("b"), grouped.filterValues { it.size == 1 }.keys())
        val dual = DualIndexCache<String, String>()
        dual.put("k", "old")
        // put returns the value it replaced.
        assertEquals("old", dual.put("k", "new"))
        // Replacing a value must also drop the old value from the value list, leaving only 'new'.
        assertEquals(Pair("new", listOf("new")), Pair(dual["k"], dual.getValues()), "a replaced value leaves the values")
        val tracked = app.cache.CaseInsensitiveMap<String>()
        // A null result is remembered: the key becomes tracked even though no value was stored.
        assertNull(tracked.getOrPut<String>("Key") { null })
        assertTrue(tracked.isTracked("KEY"))
        // 'key' matches the tracked 'Key' when case is ignored, so the lambda is not run and null
        // comes back.
        assertNull(tracked.getOrPut<String>("key") { "never asked" }, "a tracked key is not computed again")
    }

    @Test
    fun `lazies compute once per thread or on demand`() {
        val counter = AtomicInteger()
        // LazyValue keeps one writable value per thread; counter records how often the initializer
        // runs.
        val holder = object { var value: Int by LazyValue { counter.incrementAndGet() } }
        assertEquals(1, holder.value)
        assertEquals(1, holder.value)
        // Setting the value changes only this thread's copy.
        holder.value = 5
        var other = 0
        // The new thread has no value yet, so it runs the initializer again and gets 2, while this
        // thread still sees 5.
        Thread { other = holder.value }.apply { start(); join() }
        assertEquals(Pair(5, 2), Pair(holder.value, other))
        val lazy = SafeLazy { "made" }
        // useIfInitialized does not force the value: before the first read it returns null without
        // running the block.
        assertNull(lazy.useIfInitialized { it.length })
        assertEquals("made", lazy.value)
        // After the value has been read, the block runs on it: 'made' has length 4.
        assertEquals(4, lazy.useIfInitialized { it.length })
        val evaluations = AtomicInteger()
        val resettable = ResettableLazy<Any?, Int> { evaluations.incrementAndGet() }
        val reader = object { val value: Int by resettable }
        // Two reads in one expression trigger one evaluation, so both give 1.
        assertEquals(Pair(1, 1), Pair(reader.value, reader.value), "read before initialize, evaluated once")
        // reset discards the value, so the next read evaluates again and gives 2.
        resettable.reset()
        assertEquals(2, reader.value)
    }

    @Test
    fun `date and duration helpers`() {
        val start = DateTime(2024, 3, 1, 10, 0)
        // Dates two days apart count as 3, so both the first and the last day are included.
        assertEquals(3, daysBetween(start, start.plusDays(2)))
        assertEquals(DateTime(2024, 3, 2, 0, 0), averageDateTime(start, start.plusHours(6)))
        // A one-day interval starting at 10:00 touches two calendar days, and dates() lists both.
        assertEquals(listOf(LocalDate(2024, 3, 1), LocalDate(2024, 3, 2)), Interval(start, start.plusDays(1)).dates().toList())
        // 1500 minutes is 24 hours plus 60 minutes, which gives '1 day 1 hour'. Likewise 121
        // minutes gives '2 hours 1 minute', with singular units for counts of 1.
        assertEquals("1 day 1 hour", toReadableDuration(Minutes.minutes(1500)))
        assertEquals("2 hours 1 minute", toReadableDuration(Minutes.minutes(121)))
        // Zero minutes is written as 'few minutes'.
        assertEquals("few minutes", toReadableDuration(Minutes.ZERO))
    }

    @Test
    fun `parts of a real MIME message`() {
        val session = Session.getInstance(Properties())
        // The message is built, saved and written out, then parsed back from those bytes below, so
        // the helpers see parts as read from a stream.
        val written = MimeMessage(session).apply {
            setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("hello") })
                // The file name is an RFC 2047 encoded word. decodedFileName must turn it into the
                // plain name asserted below, and findAttachment must match on that decoded name.
                addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource("PDF".toByteArray(), "application/pdf")); fileName = "=?UTF-8?Q?r=C3=A9sum=C3=A9.pdf?="; disposition = "attachment" })
            })
            saveChanges()
        }
        val message = MimeMessage(session, java.io.ByteArrayOutputStream().also { written.writeTo(it) }.toByteArray().inputStream())
        // childParts lists the parts of the multipart body in order: the text part first, the PDF
        // second.
        val parts = message.childParts
        assertTrue(parts[0].isPlainText && !parts[0].isAttachment)
        assertEquals("résumé.pdf", parts[1].decodedFileName)
        assertEquals("PDF", message.findAttachment("résumé.pdf")!!.contentBytes.decodeToString())
        // The other package's getBodyParts must see the same two parts.
        assertEquals(2, message.getBodyParts().size)
        // A part whose Content-Type is just application/pdf, with no parameters, and whose
        // disposition is attachment.
        val pdf = MimeBodyPart().apply { setHeader("Content-Type", "application/pdf"); disposition = "attachment" }
        assertTrue(pdf.isPdfAttachment, "a PDF type without parameters")

        // a network stream says fewer bytes are available than the image holds
        val image = ByteArray(30) { it.toByte() }
        // The stream reports 1 byte available while it holds 30, so the inline image helpers must
        // read to the end of the stream rather than trust available().
        val source = object : DataSource {
            override fun getInputStream(): InputStream = object : FilterInputStream(image.inputStream()) { override fun available() = 1 }
            override fun getOutputStream() = throw IOException("read-only")
            override fun getContentType() = "image/png"
            override fun getName() = "a.png"
        }
        // The Content-ID carries angle brackets, but the expected id below has them removed.
        val inline = MimeBodyPart().apply { dataHandler = DataHandler(source); setHeader("Content-Type", "image/png; name=a.png"); setHeader("Content-ID", "<img1@x>") }
        // The expected result pairs that id with an HTML src attribute that holds the whole image
        // as a base64 data URL.
        val src = "src=\"data:image/png;base64,${java.util.Base64.getEncoder().encodeToString(image)}\""
        assertEquals(listOf("img1@x" to src), inline.inlineImageSources)
        assertEquals(listOf("img1@x" to src), inline.getInlineImageSources())
    }

    @Test
    fun `a resource bundle lists its keys on every call`() {
        val bundle = MapResourceBundle("messages", mapOf("a" to "1", "b" to "2"))
        // Keys are read twice to check that each call gives a full enumeration, not an exhausted
        // one.
        assertEquals(setOf("a", "b"), bundle.keys.toList().toSet())
        assertEquals(setOf("a", "b"), bundle.keys.toList().toSet())
        assertEquals("2", bundle.getString("b"))
    }

    @Test
    fun `storages and buffers give back what they took`() {
        val files = FileStorage()
        // The nanoTime part keeps ids distinct between runs that share the same storage location.
        val id = "helpers-test/${System.nanoTime()}/data.bin"
        // store returns the number of bytes written, which is 4 for 'data'.
        assertEquals(4L, files.store(id, "data".byteInputStream()))
        assertEquals("data", files.load(id)!!.decodeToString())
        // delete returns the ids it removed; after that, load gives null.
        assertEquals(listOf(id), files.delete(id))
        assertNull(files.load(id))

        // Two sizes are tried, so that both a small and a large content get replayed.
        val big = ByteArray(200_000) { (it % 251).toByte() }
        for (content in listOf("small".toByteArray(), big)) {
            SpillableBuffer(content.inputStream()).use { buffer ->
                assertArrayEquals(content, buffer.openStream().readBytes())
                assertArrayEquals(content, buffer.openStream().readBytes())
            }
            RepeatableStream(content.inputStream()).use { stream ->
                assertEquals(content.size.toLong(), MemoryStorage().put("x", stream))
                assertArrayEquals(content, stream.stream.readBytes())
            }
        }
        // input that arrives in small chunks, as from a network
        val chunked = object : FilterInputStream(big.inputStream()) {
            // Each read returns at most 1000 bytes, so the whole content only arrives over many
            // reads.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
        }
        val given = mutableListOf<InputStream>()
        val recording = object : Storage {
            // Reads the whole stream, then records the stream it was handed.
            override fun put(id: String, stream: InputStream) = stream.readBytes().size.toLong().also { given += stream }
            override fun get(id: String): ByteArray? = null
        }
        RepeatableStream(chunked).use { stream ->
            assertEquals(big.size.toLong(), recording.put("x", stream))
            assertArrayEquals(big, stream.stream.readBytes())
        }
        // By the end, the stream handed to the storage has been closed, so reading from it throws
        // IOException.
        assertThrows<IOException>("a stored stream is closed") { given.single().read() }
    }

    @Test
    fun `numbers are padded for comparison and search text becomes a match query`() {
        // Each run of digits is padded with zeros to five places, so '10' becomes '00010' and '1'
        // becomes '00001'. Text between the runs is kept.
        assertEquals("v00001.00010-b00001", modifyStringNumbersToCompare("v1.10-b1"))
        // A 20-digit run is left as it is.
        assertEquals("x12345678901234567890", modifyStringNumbersToCompare("x12345678901234567890"))
        // Punctuation is dropped, and each word becomes required with a trailing wildcard. For
        // this input no check pattern is returned.
        assertEquals(Pair("+alice* +smith*", null), "alice, smith.".prepareSqlMatchQuery().let { (match, check) -> Pair(match, check?.pattern) })
        // For this input a check pattern comes back as well. It must accept a text containing 'jo
        // smith' and reject one without 'jo'.
        val (_, check) = "(jo smith)".prepareSqlMatchQuery()
        assertTrue(check!!.matches("Mr jo smith") && !check.matches("mary smith"))
    }

    @Test
    fun `CSV values are quoted and read back`() {
        // appendCSV must quote the value so that its embedded quotes survive parsing, and it
        // writes null as an empty field. appendLastCSV must keep the comma of 'x,y' inside one
        // field, so parsing gives back one row of three values.
        val text = StringBuilder().appendCSV("a \"quoted\" value").appendCSV(null).appendLastCSV("x,y").toString()
        assertEquals(listOf(listOf("a \"quoted\" value", "", "x,y")), text.parseCSV(false))
    }

    /**
     * A minimal entity with one text column, used only by the hook test.
     */
    class Note(id: Int) : Entity<Int>(id) {
        var text: String by Notes.text
    }

    /**
     * Creates Note instances and owns the text column that Note delegates to.
     */
    object Notes : EntityClass<Int, Note>(::Note) {
        val text = Column<String>("text")
    }

    @Test
    fun `entity hooks fire on changes`() {
        val seen = mutableListOf<String>()
        // subscribe reports every change type together with the entity id.
        Notes.subscribe { note, change -> seen += "$change ${note.id}" }
        // subscribeChanges is used here only for updates, and it reads the new text.
        Notes.subscribeChanges { note, change -> if (change == EntityChangeType.Updated) seen += "changed ${note.text}" }
        val note = Notes.new(1) { text = "first" }
        note.text = "second"
        // Creation fires one event and the text change fires a second. For the update both
        // listeners run, the subscribe listener first.
        assertEquals(listOf("Created 1", "Updated 1", "changed second"), seen)
    }

    @Test
    fun `LDIF entries are read, Base64 values decoded`() {
        // Two entries separated by a blank line; in the second entry, the double colon marks a
        // Base64 value.
        val file = File.createTempFile("people", ".ldif").apply {
            writeText("dn: uid=alice,dc=example\ncn: Alice\n\ndn: uid=bob,dc=example\ncn:: Qm9i\n")
        }
        // parseLDIF takes a URI string, not a file path.
        val entries = parseLDIF(file.toURI().toString()).toList()
        // Both cn values come out as plain names, which shows that the Base64 value is decoded.
        assertEquals(listOf("Alice", "Bob"), entries.map { it["cn"] })
        assertEquals("uid=bob,dc=example", entries[1]["dn"])
    }

    @Test
    fun `private duplicates are merged into a merge list`() {
        val dir = Files.createTempDirectory("merge").toFile()
        // Each row holds a count, a second field and a quoted list of 'Name [id]' entries that
        // forms one duplicate group.
        File(dir, "private_dups.csv").writeText(
            "2,x,\"Matt Smith [7],Matthew Smith [3]\"\n2,y,\"John Doe [5],Mary Major [6]\"\n3,z,\"Alex Brown [9],Alexander Brown [2],Al Brown [4]\"\n"
        )
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The merge program runs in its own JVM with this test's classpath. Its working directory
        // is the temporary directory, which holds private_dups.csv and receives mergelist.csv.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MergePrivateIndividualsKt")
            .directory(dir).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so a full pipe cannot stall the child; stderr
        // is merged into it.
        val output = process.inputStream.readBytes().decodeToString()
        assertEquals(0, process.waitFor(), output)
        // Each line pairs a group's smallest id with one other id: 3,7 for the Smith pair, and 2,4
        // and 2,9 for the Brown trio.
        assertEquals("3,7\n2,4\n2,9\n", File(dir, "mergelist.csv").readText())
        // The Doe and Major group is listed under CANNOT MERGE and adds nothing to the merge list.
        assertTrue(output.contains("--- CANNOT MERGE ---\n5, John Doe\n6, Mary Major"), output)
        // Two merged groups account for 2 plus 3 customers, which is 5.
        assertTrue(output.contains("Merged 2 groups of total 5 customers") && output.contains("Cannot merge 1 groups"), output)
    }
}
