/*
 * Starts the dashboard web server against a test account server and checks its pages over HTTP. It
 * covers health, the unregistered dashboard, registration, the pages behind Basic auth, a
 * registered server's licences and tickets, static assets and the log upload. PER_CLASS lets the
 * @BeforeAll method be non-static. All tests share one server and the global Server state, so the
 * test that registers data resets it in finally.
 */
package server

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.state.serverStateFile
import com.jetbrains.ls.floating.state.upstreamLogFile
import com.jetbrains.ls.floating.upstream.LogQueue
import com.jetbrains.ls.requests.ObtainTicketRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.InfoMessage
import com.jetbrains.ls.responses.LicenseDescriptor
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import support.TestServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DashboardTest {
    /**
     * Builds a Basic Authorization header from "login:password" encoded in Base64.
     */
    private fun auth(login: String, password: String) =
        mapOf("Authorization" to "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))

    @BeforeAll
    fun start() {
        // a saved state that does not verify against the account's key
        serverStateFile.writeText("<!-- 00ff -->\n<FloatingServerStateResponse><serverUID>forged</serverUID><licensee>Forger</licensee></FloatingServerStateResponse>")
        TestServer.start()
    }

    @Test
    fun `health answers without sign-in`() {
        // No credentials are sent, so this path must be open.
        assertEquals("OK", TestServer.get("/health").body)
    }

    @Test
    fun `the dashboard of an unregistered server links to registration`() {
        val page = TestServer.get("/").body
        assertTrue(page.startsWith("<!DOCTYPE html>"))
        assertTrue(page.contains("This server is not registered yet.") && page.contains("href=\"/register\""), page)
        assertTrue(page.contains("Latest connection to Acme at: N/A") && page.contains(">Force Now</a>"), page)
        assertEquals("", Server.serverUID, "the forged saved state must not be applied")
    }

    @Test
    fun `registration links to the account and refuses a made-up signature`() {
        val page = TestServer.get("/register").body
        // The link points to the account server's registration page and passes this server's
        // /register as the return url.
        assertTrue(page.contains("href=\"http://127.0.0.1:${TestServer.account.port}/server-registration?url=http://127.0.0.1:${TestServer.port}/register\""), page)
        val callback = TestServer.get("/register?uid=made-up&signature=00ff")
        // A signature that does not verify is answered with 500 and leaves the server
        // unregistered.
        assertEquals(500, callback.code)
        assertTrue(callback.body.contains("Verification failed"))
        assertEquals("", Server.serverUID)
    }

    @Test
    fun `ticket pages and call home need the account's credentials`() {
        // No credentials and a wrong password must both give 401 on each protected path.
        for (path in listOf("/tickets/ZQA?version=2023", "/force-call-home")) {
            assertEquals(401, TestServer.get(path).code)
            assertEquals(401, TestServer.get(path, auth(TestServer.LOGIN, "wrong")).code)
        }
        val tickets = TestServer.get("/tickets/ZQA?version=2023", auth(TestServer.LOGIN, TestServer.PASSWORD))
        assertTrue(tickets.body.contains("Back to Dashboard") && tickets.body.contains("Add Licenses"), tickets.body)
        val forced = TestServer.get("/force-call-home", auth(TestServer.LOGIN, TestServer.PASSWORD))
        // After forcing the call home, the server redirects back to the dashboard root on its own
        // port.
        assertEquals(302, forced.code)
        assertEquals("http://127.0.0.1:${TestServer.port}/", forced.headers.getValue("Location").single())
    }

    @Test
    fun `a registered server shows its licences, their seats in use and their tickets`() {
        Server.resetData(FloatingServerStateResponse().apply {
            serverUID = "zq-42"; licensee = "Zorvex Labs"
            licenses = listOf(LicenseDescriptor("Zorvex Editor", "ZQA", "ZQA", null, 2))
            infoMessages = listOf(InfoMessage.warn("Seats renew soon", false))
        })
        try {
            // One ticket out of two seats makes the pages show "1 of 2".
            Server.obtainTicket("10.0.0.7", "host", "alice-pc", "alice", "ZQA", 2023, ObtainTicketRequest())
            val page = TestServer.get("/").body
            // The UID "zq-42" is shown upper-cased.
            assertTrue(page.contains("ID: <code>ZQ-42</code>") && page.contains(">Zorvex Labs</a>"), page)
            assertTrue(page.contains("<div class=\"alert alert-warning\">Seats renew soon</div>"), page)
            assertTrue(page.contains("<a href=\"/tickets/ZQA\">Zorvex Editor</a>") && page.contains("1 of 2"), page)
            val tickets = TestServer.get("/tickets/ZQA", auth(TestServer.LOGIN, TestServer.PASSWORD)).body
            assertTrue(tickets.contains("(1 of 2 licenses currently in use)") && tickets.contains("<td>alice@host</td><td>10.0.0.7</td>"), tickets)
            assertTrue(tickets.contains("Manage Licenses"), tickets)
        } finally {
            // Restores the empty state so the other tests sharing the server see it unregistered.
            Server.resetData(FloatingServerStateResponse())
        }
    }

    @Test
    fun `web assets are served`() {
        assertTrue(TestServer.get("/resources/jquery.js").body.contains("jQuery"))
        assertTrue(TestServer.get("/resources/bootstrap.css").body.contains("Bootstrap"))
        assertEquals(200, TestServer.get("/resources/bootstrap.js").code)
    }

    @Test
    fun `the log upload reaches the account and empties the queue`() {
        // The ping request is expected to be logged for upload. The pause lets that happen before
        // the queue is drained.
        TestServer.get("/rpc/ping.action?salt=3&machineId=uploaded-machine")
        Thread.sleep(500)
        LogQueue.drainQueue()
        // After a successful upload the local log file is emptied.
        assertEquals(0L, upstreamLogFile.length())
        // Everything the account received must include the ping's machineId.
        val uploaded = TestServer.account.logsFolder.listFiles()!!.joinToString { it.readText() }
        assertTrue(uploaded.contains("machineId=uploaded-machine"), uploaded)
    }
}
