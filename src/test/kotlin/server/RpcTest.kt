package server

import com.jetbrains.account.util.FloatingLicenseClient
import com.jetbrains.licensing.client.LicenseException
import com.jetbrains.ls.JBAPublicKeys
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.state.upstreamLogFile
import com.jetbrains.ls.requests.PingRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.LicenseDescriptor
import com.jetbrains.ls.util.RpcUtil
import com.jetbrains.ls.util.VerificationFailedException
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import support.TestServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RpcTest {
    private val server get() = "http://127.0.0.1:${TestServer.port}"

    @BeforeAll
    fun start() {
        // a prolongation period of 300 ms makes the stale-ticket sweep run every 300 ms
        System.setProperty("validation.period.prolongTicket.action", "300")
        TestServer.start("--allowInsecureConnections=true")
    }

    private fun rpc(action: String, query: String) = TestServer.get("/rpc/$action?$query").body

    @Test
    fun `ping answers signed XML with the salt, and refuses a missing salt`() {
        val answer = rpc("ping.action", "salt=42&machineId=m1")
        assertTrue(answer.matches(Regex("<!-- [0-9a-f]+ -->\n<PingResponse>.*</PingResponse>")), answer)
        assertTrue(answer.contains("<responseCode>OK</responseCode>") && answer.contains("<salt>42</salt>"), answer)
        assertTrue(rpc("ping.action", "machineId=m1").contains("<message>Salt not specified</message>"))
    }

    @Test
    fun `ticket actions refuse missing fields, then end at the lease`() {
        assertTrue(rpc("obtainTicket.action", "salt=1&productFamilyId=p").contains("Requestor machine ID not specified"))
        assertTrue(rpc("obtainTicket.action", "salt=1&machineId=m").contains("Requestor product code not specified"))
        for (action in listOf("obtainTicket.action", "prolongTicket.action", "releaseTicket.action")) {
            val answer = rpc(action, "salt=1&machineId=m&productFamilyId=p&ticketId=t")
            assertTrue(answer.contains("Server lease has expired"), answer)
        }
    }

    @Test
    fun `permanent actions are no longer supported and unknown actions are not found`() {
        for (action in listOf("obtainPermanentTicket.action", "obtainPermanentTicketGroup.action", "getPermanentActivationCode.action")) {
            assertTrue(rpc(action, "salt=1&machineId=m&productFamilyId=p").contains("Permanent tickets are no long supported."), action)
        }
        assertEquals(404, TestServer.get("/rpc/unknown.action").code)
    }

    @Test
    fun `answered calls land in the upstream queue`() {
        rpc("ping.action", "salt=7&machineId=queued-machine")
        Thread.sleep(500)
        assertTrue(upstreamLogFile.readText().contains("machineId=queued-machine, salt=7"))
    }

    @Test
    fun `clients read the answer and refuse it, being unsigned by the account's key`() {
        val request = PingRequest().apply { salt = 5; machineId = "m" }
        val refused = assertThrows<VerificationFailedException> { RpcUtil.executeRpc(server, request, JBAPublicKeys.createVerifyingSignature()) }
        assertEquals("Verification failed", refused.message)
        assertThrows<LicenseException> { FloatingLicenseClient.ping(server, "ZQA") }
        assertThrows<LicenseException> { FloatingLicenseClient.obtainTicket(server, "ZQA", 2023, 1, false) }
        assertThrows<IOException> { FloatingLicenseClient.ping("http://127.0.0.1:1", "ZQA") }
    }

    @Test
    fun `stale tickets are released by the sweep`() {
        Server.resetData(FloatingServerStateResponse().apply {
            licenses = listOf(LicenseDescriptor("Zorvex Editor", "ZQA", "ZQA", null, 1))
        })
        val ticket = Server.obtainTicket("10.0.0.1", "host", "machine", "user", "ZQA", 2023, PingRequest())!!
        assertEquals(ticket, Server.ticketsById[ticket.id])
        Thread.sleep(1500)
        assertNull(Server.ticketsById[ticket.id])
        assertEquals(1, Server.counter("ZQA", null)!!.available)
    }
}
