/*
 * Covers the reporting path. ReportingQueue.next closes an interval and returns an IntervalResult
 * counting the tickets obtained and released through Server in it. The result must survive a
 * Jackson round trip through the reporting serializers, and results must combine correctly. A
 * second test mails the licence warning to a local SMTP server, and checks that an invalid
 * recipient throws without sending anything.
 */
package reporting

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.jetbrains.ls.floating.mail.EmailSender
import com.jetbrains.ls.floating.reporting.CounterKey
import com.jetbrains.ls.floating.reporting.IntervalResult
import com.jetbrains.ls.floating.reporting.ProductCounterKey
import com.jetbrains.ls.floating.reporting.ReportingQueue
import com.jetbrains.ls.floating.reporting.Serialization.DateTimeDeserializer
import com.jetbrains.ls.floating.reporting.Serialization.DateTimeSerializer
import com.jetbrains.ls.floating.reporting.Serialization.IntervalResultDeserializer
import com.jetbrains.ls.floating.reporting.Serialization.IntervalResultSerializer
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.ObtainTicketRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.LicenseDescriptor
import java.net.ServerSocket
import javax.mail.internet.AddressException
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ReportingTest {
    private fun obtain(user: String, ip: String) =
        Server.obtainTicket(ip, "host", "$user-pc", user, "ZQA", 2023, ObtainTicketRequest().apply { userName = user; this.ip = ip })!!

    @Test
    fun `tickets handed out and released by the server become interval results that survive JSON`() {
        // One product with two seats. resetData replaces the server's licence state.
        Server.resetData(FloatingServerStateResponse().apply { licenses = listOf(LicenseDescriptor("Zorvex Editor", "ZQA", "ZQA", null, 2)) })
        // Closes whatever interval was open, so the counts that follow start from this test's
        // tickets.
        ReportingQueue.next()
        val alice = obtain("alice", "10.0.0.1")
        // The same user and IP get the same ticket object back, not a new one.
        assertSame(alice, obtain("alice", "10.0.0.1"))
        obtain("bob", "10.0.0.2")
        Server.releaseTicket(alice.id)
        // Releasing the same ticket twice must not free a second seat.
        Server.releaseTicket(alice.id)
        val result = ReportingQueue.next()
        val key = ProductCounterKey("ZQA")
        // counters hold the seats in use at their peak: alice and bob make 2, and the repeated
        // obtain adds none. obtained counts every call, so 3.
        assertEquals(mapOf<CounterKey, Int>(key to 2), result.counters, "a ticket obtained again takes no second seat")
        assertEquals(mapOf<CounterKey, Int>(key to 3), result.obtained)
        assertEquals(mapOf("alice" to setOf(key), "bob" to setOf(key)), result.usersAndIps.userNameToProductKeys)
        assertEquals(mapOf("10.0.0.1" to setOf("alice"), "10.0.0.2" to setOf("bob")), result.usersAndIps.ipToUserNames)
        // bob's ticket is still out, so the next interval starts at one seat.
        assertEquals(mapOf<CounterKey, Int>(key to 1), ReportingQueue.next().counters, "the next interval starts with the seats still in use")
        Server.resetData(FloatingServerStateResponse())
        // This call closes the interval that still held bob's seat, so only the one after it must
        // come back empty.
        ReportingQueue.next()
        assertEquals(emptyMap<CounterKey, Int>(), ReportingQueue.next().counters, "the account's new data frees every seat")

        val formatter = ISODateTimeFormat.dateTime()
        // Registers the reporting module's own serializers for DateTime (in ISO form), CounterKey
        // and IntervalResult, so the round trip goes through those formats.
        val mapper = ObjectMapper().registerKotlinModule().registerModule(SimpleModule()
            .addSerializer(DateTimeSerializer(formatter)).addDeserializer(DateTime::class.java, DateTimeDeserializer(formatter))
            .addSerializer(CounterKey::class.java, CounterKey.JacksonSerializer).addDeserializer(CounterKey::class.java, CounterKey.JacksonDeserializer)
            .addSerializer(IntervalResult::class.java, IntervalResultSerializer()).addDeserializer(IntervalResult::class.java, IntervalResultDeserializer()))
        val json = mapper.writeValueAsString(result)
        val read = mapper.readValue(json, IntervalResult::class.java)
        assertEquals(result.time.millis, read.time.millis)
        assertEquals(result.counters, read.counters)
        assertEquals(result.usersAndIps.userNameToProductKeys, read.usersAndIps.userNameToProductKeys)
        assertEquals(result.usersAndIps.userNameToIps, read.usersAndIps.userNameToIps)

        // Combining the original with its copy: counters take the larger peak, max(2, 2) = 2,
        // while obtained adds up, 3 + 3 = 6.
        val sum = IntervalResult(result.time).addFrom(result).addFromForUsage(read)
        assertEquals(mapOf<CounterKey, Int>(key to 2), sum.counters, "peaks combine as the larger")
        assertEquals(mapOf<CounterKey, Int>(key to 6), sum.obtained, "hand-outs add up")
    }

    @Test
    fun `the running-out warning is mailed over SMTP, and a bad address is refused`() {
        // Binding port 0 picks a free port, which is released again for GreenMail to take.
        val port = ServerSocket(0).use { it.localPort }
        val smtp = GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).apply { start() }
        try {
            // The settings are read from system properties, and the second send picks up a changed
            // recipient, so setting them before each call is enough.
            System.setProperty("smtp.server", "127.0.0.1")
            System.setProperty("smtp.server.port", port.toString())
            System.setProperty("stats.recipients", "admin@example.org")
            EmailSender.sendEmail("ZQA", "Zorvex Editor", 2)
            val message = smtp.receivedMessages.single()
            assertEquals("Licenses of ZQA are running out", message.subject)
            assertEquals("admin@example.org", message.allRecipients.single().toString())
            assertTrue((message.content as String).contains("Zorvex Editor: only 2 licenses left."))

            // The double "@" makes the recipient invalid. The count staying at 1 shows that no
            // second message went out.
            System.setProperty("stats.recipients", "admin@@example.org")
            assertThrows<AddressException> { EmailSender.sendEmail("ZQA", "Zorvex Editor", 1) }
            assertEquals(1, smtp.receivedMessages.size)
        } finally {
            // Stopped in finally so a failed assertion does not leave the SMTP port bound.
            smtp.stop()
        }
    }
}
