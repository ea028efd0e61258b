/*
 * Round-trip tests for the utility library. It covers the markdown and CSV builders, the zip DSL,
 * both storage backends with StorageMap and StorageQueue, the encrypted file format and its
 * hashes, and ConfigChain. Most tests build a value with one API and read it back with another, so
 * a change on either side shows up as a mismatch.
 */
package libs

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.zip.ZipInputStream
import org.jetbrains.intdev.utils.kotlin.ciph.EncryptedFile
import org.jetbrains.intdev.utils.kotlin.ciph.Hashing
import org.jetbrains.intdev.utils.kotlin.config.ConfigChain
import org.jetbrains.intdev.utils.kotlin.config.ConversionService
import org.jetbrains.intdev.utils.kotlin.config.EnvVarConfigProvider
import org.jetbrains.intdev.utils.kotlin.config.TomlConfigProvider
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.h1
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.italic
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.li
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.link
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.md
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.p
import org.jetbrains.intdev.utils.kotlin.dsl.markdown.ul
import org.jetbrains.intdev.utils.kotlin.dsl.table.csv.csv
import org.jetbrains.intdev.utils.kotlin.dsl.table.csv.parseCSV
import org.jetbrains.intdev.utils.kotlin.dsl.zip.zipArchive
import org.jetbrains.intdev.utils.kotlin.dsl.zip.zipDirectory
import org.jetbrains.intdev.utils.kotlin.dsl.zip.zipEntry
import org.jetbrains.intdev.utils.kotlin.storage.MemoryStorage
import org.jetbrains.intdev.utils.kotlin.storage.Storage
import org.jetbrains.intdev.utils.kotlin.storage.TmpFileStorage
import org.jetbrains.intdev.utils.kotlin.storage.structures.StorageMap
import org.jetbrains.intdev.utils.kotlin.storage.structures.StorageQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.tomlj.Toml

class KotlinUtilsTest {
    @Test
    fun `markdown document renders`() {
        val text = StringBuilder()
        // md returns the elements, and each one renders into the shared builder in order.
        md {
            h1("Report")
            p { +"Seats: "; italic { +"all" } }
            ul { li { link("docs", "https://docs.example") } }
        }.forEach { it.render(text) }
        // The expected text fixes the separators: one newline after the heading, a blank line
        // after the paragraph and after the list, and single asterisks for italic.
        assertEquals("# Report\nSeats: *all*\n\n* [docs](https://docs.example)\n\n", text.toString())
    }

    @Test
    fun `csv is written and parsed back`() {
        val text = StringBuilder()
        text.csv {
            header(listOf("name", "note"))
            // The cells contain a comma, quotes and a newline, so the writer must quote and escape
            // them for the parser to rebuild the same row.
            row(listOf("a, b", "say \"hi\"\nbye"))
        }
        // dropHead = true skips the header line, which leaves the single data row.
        assertEquals(listOf(listOf("a, b", "say \"hi\"\nbye")), text.parseCSV(dropHead = true))
    }

    @Test
    fun `zip is written and read`() {
        val bytes = zipArchive {
            zipEntry("a/b.txt") { outputStream.write("one".toByteArray()) }
            zipDirectory("dir") { zipEntry("c.txt") { outputStream.write("two".toByteArray()) } }
        }
        val entries = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        // A top-level entry name with a slash is stored with the slash replaced by a hyphen
        // ("a/b.txt" becomes "a-b.txt"). An entry inside zipDirectory keeps its "dir/" prefix.
        assertEquals(mapOf("a-b.txt" to "one", "dir/c.txt" to "two"), entries)
    }

    @Test
    fun `storage round trips`() {
        // Both backends must behave alike: get returns the stored bytes, and returns null once the
        // id is deleted.
        for (storage in listOf(MemoryStorage(), TmpFileStorage("kotlin-utils-test"))) {
            storage.put("x", "data".byteInputStream())
            assertEquals("data", storage.get("x")!!.readBytes().decodeToString())
            storage.delete("x")
            assertNull(storage.get("x"))
            val map = StorageMap<String, Int>("map", storage)
            map.change { it + ("k" to 1) }
            // A fresh StorageMap on the same name must see the entry, so change writes through to
            // the storage and does not stay in the object.
            assertEquals(mapOf("k" to 1), StorageMap<String, Int>("map", storage).toCollection())
        }
        var open = 0
        val memory = MemoryStorage()
        // Forwards everything to memory, but counts the streams returned by get that are not yet
        // closed.
        val counting = object : Storage by memory {
            override fun get(id: String) = memory.get(id)?.let {
                open++
                object : FilterInputStream(it) { override fun close() = super.close().also { open-- } }
            }
        }
        val queue = StorageQueue<String>("queue", counting)
        queue.append("a")
        // A second queue object on the same name appends to the same stored queue. poll gives "a",
        // then "b", then null once the queue is empty.
        StorageQueue<String>("queue", counting).append("b")
        assertEquals(listOf("a", "b", null), listOf(queue.poll(), queue.poll(), queue.poll()))
        // Both queue objects read through get, so any stream left unclosed would keep open above
        // zero.
        assertEquals(0, open, "every stream read is closed")
    }

    @Test
    fun `encrypted file round trips and hashes`() {
        val key = ByteArray(16) { it.toByte() }
        val iv = ByteArray(16) { (15 - it).toByte() }
        // The metadata and payload are encrypted together and must come back as separate arrays
        // from decrypt with the same key and IV.
        val encrypted = EncryptedFile.encrypt(iv, key, EncryptedFile.Data("meta".toByteArray(), "secret".toByteArray()))
        val data = EncryptedFile.decrypt(iv, key, encrypted)
        assertEquals("meta", data.metaData.decodeToString())
        assertEquals("secret", data.payload.decodeToString())
        // Digests are returned as upper-case hex strings.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Hashing.sha1("abc"))
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Hashing.sha256("abc"))
    }

    @Test
    fun `config chain reads env before toml`() {
        val file = File.createTempFile("chain", ".toml").apply { writeText("PATH = \"toml\"\nport = 8111\nnames = [\"a\", \"b\"]\n") }
        // Both providers share one converter that turns a raw string into the requested class.
        val convert = { klass: kotlin.reflect.KClass<*>, value: String -> ConversionService.convert(klass, value) }
        // Providers are asked in the order given, so an environment variable hides a TOML key of
        // the same name, as PATH shows.
        val chain = ConfigChain(EnvVarConfigProvider(convert), TomlConfigProvider(Toml.parse(file.toPath()), convert))
        assertEquals(System.getenv("PATH"), chain.get<String>("PATH"))
        assertEquals(8111, chain.get<Int>("port"))
        // A TOML array comes back as a List.
        assertEquals(listOf("a", "b"), chain.get<List<*>>("names"))
        val settings = object {
            // Without an explicit key, provided() looks up the property name. absent is in neither
            // source, so its nullable type reads as null.
            val port: Int? by chain.provided()
            val absent: String? by chain.provided<Any?, String>()
        }
        assertEquals(8111, settings.port)
        assertNull(settings.absent)
    }
}
