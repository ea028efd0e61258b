package server

import com.jetbrains.ls.floating.upstream.LogQueue
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.TestServer

class LauncherRunTest {
    private fun basic(login: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())

    @Test
    fun `run serves the web application with its host and session settings until stop`() {
        TestServer.start("--jetty.virtualHosts.names=fls.example", "--jetty.session.timeout=1")
        assertEquals(0, TestServer.launcher("status"))

        assertEquals(404, TestServer.get("/no-such-page").code)
        val refused = TestServer.get("/health", mapOf("Host" to "evil.example"))
        assertEquals(403, refused.code)
        assertTrue(refused.body.contains("Passed value of header &quot;Host&quot; is not allowed"), refused.body)
        assertEquals("OK", TestServer.get("/health", mapOf("Host" to "fls.example")).body)

        // RPC clients must use HTTPS unless allowInsecureConnections is set
        assertTrue(TestServer.get("/rpc/ping.action?salt=1&machineId=m").body.contains("The service requires secure connection"))

        // a signed-in session lasts jetty.session.timeout seconds
        val signedIn = TestServer.get("/tickets/ZQA", mapOf("Authorization" to basic(TestServer.LOGIN, TestServer.PASSWORD)))
        assertEquals(200, signedIn.code)
        val cookie = signedIn.headers.getValue("Set-Cookie").first { it.startsWith("FLS-SESSION=") }.substringBefore(';')
        assertEquals(200, TestServer.get("/tickets/ZQA", mapOf("Cookie" to cookie)).code)
        Thread.sleep(2500)
        assertEquals(401, TestServer.get("/tickets/ZQA", mapOf("Cookie" to cookie)).code)

        assertEquals(0, TestServer.launcher("stop"))
        assertEquals(3, TestServer.launcher("status"))
        assertTrue(runCatching { TestServer.get("/health") }.isFailure)
        // the RPC log's writer thread ends with the service
        val writerRunning = { Thread.getAllStackTraces().values.any { trace -> trace.any { it.className.startsWith(LogQueue::class.java.name) } } }
        repeat(50) { if (writerRunning()) Thread.sleep(100) }
        assertFalse(writerRunning())
    }
}
