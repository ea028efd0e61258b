/*
 * Runs the integration helpers against real local counterparts. These are: a workbook read back
 * with Apache POI; an embedded Jetty server for the HTTP fetcher, the HTTP clients and the ping
 * handler; an embedded SSH server for SFTP downloads; a local SQS-compatible server; and a PKCS12
 * key made by keytool for the chain signer. Servers are started inside a test and stopped in
 * finally blocks. For the HTTP tests, withHttpServer does this and hands the body a base URL on a
 * free port. The Answers servlet maps fixed paths to the fixed replies that the assertions rely
 * on.
 */
package integrations

import app.excel.DataMatrix
import app.excel.addSheet
import app.excel.setValue
import app.excel.writeMatrix
import app.excel.writeScatterChart
import app.excel.writeTitledCell
import app.excel.writeWorkbook
import app.http.HttpFetcher
import app.http.OAuthTokenResponse
import app.http.createClient
import app.http.createHttpClient
import app.http.statusEnum
import app.http.useResponse
import app.signing.PingHandler
import app.signing.ResponseWriter
import app.signing.X509ChainSigner
import app.sftp.SftpTransfer
import app.sqs.SqsQueue
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.jetbrains.ls.responses.PingResponse
import com.jetbrains.ls.responses.ResponseCode
import jakarta.ws.rs.core.Response
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import storage.FileStorage

class IntegrationsTest {
    @Test
    fun `a workbook with titled cells, a matrix and a chart reads back`() {
        // Given no output stream, writeWorkbook is expected to return the bytes, hence the !!.
        val bytes = writeWorkbook(false, null) {
            addSheet("Usage") {
                // A title spanning 3 columns from column 0 ends at column 2, and the merged region
                // read back below confirms that span.
                val title = writeTitledCell("Seats by month", 0, 0, 3)
                assertEquals(Pair(0, 2), Pair(title.lastRow, title.lastCol))
                // Months become the columns and the two ids the rows. A cell holds the month
                // name's length for ZQA and 2 otherwise.
                val matrix = DataMatrix(listOf("Jan", "Feb"), listOf("ZQA", "ZQB")) { month, product -> if (product == "ZQA") month.length else 2 }
                val data = writeMatrix(matrix, zRow = 2)
                // With the header at row 2 and two data rows, the block ends at row 4; a label
                // column plus two value columns ends at column 2.
                assertEquals(Triple(2, 4, 2), Triple(data.row, data.lastRow, data.lastCol))
                writeScatterChart(app.excel.CellRange(6, 0, 10, 6), data)
            }
        }!!
        XSSFWorkbook(ByteArrayInputStream(bytes)).use { workbook ->
            val sheet = workbook.getSheet("Usage")
            assertEquals("Seats by month", sheet.getRow(0).getCell(0).stringCellValue)
            assertEquals("0:0:0:2", sheet.getMergedRegion(0).let { "${it.firstRow}:${it.lastRow}:${it.firstColumn}:${it.lastColumn}" })
            assertEquals("Feb", sheet.getRow(2).getCell(2).stringCellValue)
            // Row 4 is the ZQB row and column 1 is Jan, so the cell holds the constant 2.
            assertEquals(2.0, sheet.getRow(4).getCell(1).numericCellValue)
            assertEquals(2, sheet.drawingPatriarch.charts.single().chartSeries.single().seriesCount)
        }

        var styles = 0
        // Writes to a null stream, since only the style count matters here.
        writeWorkbook(false, java.io.OutputStream.nullOutputStream()) {
            addSheet("Dates") { for (row in 0 until 1000) createRow(row).createCell(0).setValue(java.util.Date()) }
            styles = numCellStyles
        }
        // A separate style per date cell would mean about 1000 styles; fewer than 5 shows that the
        // cells share one.
        assertTrue(styles < 5, "date cells share a style: $styles")
        // An exception thrown inside the builder propagates out of writeWorkbook.
        assertThrows<IllegalStateException> { writeWorkbook(true, null) { error("no data") } }
        // A failed build must not leave the zip inflate-ratio check altered; the ratio must be
        // back at 0.01.
        assertEquals(0.01, org.apache.poi.openxml4j.util.ZipSecureFile.getMinInflateRatio(), "a failed build restores the inflate check")
    }

    /**
     * Servlet with one fixed reply per path. Any other path gets an empty 200 response.
     */
    class Answers : HttpServlet() {
        override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
            when (req.pathInfo) {
                "/ok" -> resp.writer.write("hello")
                "/missing" -> resp.sendError(404)
                "/broken" -> { resp.status = 500; resp.writer.write("database is down") }
                "/token" -> { resp.contentType = "application/json"; resp.writer.write("""{"access_token":"abc","expires_in":3600,"token_type":"Bearer","scope":"x"}""") }
                "/rpc/ping.action" -> {
                    // Ping requests are answered by PingHandler and written out by ResponseWriter,
                    // which is the pair the ping test checks.
                    val (_, answer) = PingHandler.handleRequest(req)
                    ResponseWriter(answer, null).writeResponse(resp)
                }
            }
        }
    }

    private fun <T> withHttpServer(body: (String) -> T): T {
        // Port 0 lets Jetty pick a free port, which is read back from server.uri. All paths go to
        // Answers.
        val server = Server(0).apply { handler = ServletContextHandler().apply { addServlet(ServletHolder(Answers()), "/*") }; start() }
        try {
            return body("http://127.0.0.1:${server.uri.port}")
        } finally {
            // Stopping in finally frees the port even when an assertion inside body fails.
            server.stop()
        }
    }

    @Test
    fun `the fetcher and the HTTP clients talk to a local server and report its errors`() = withHttpServer { base ->
        assertEquals("hello", HttpFetcher.fetchString("$base/ok"))
        // A 404 gives null rather than an exception.
        assertNull(HttpFetcher.fetchBytes("$base/missing"))
        // A 500 throws, and the message holds the method, the URL, the status and the response
        // body.
        val failure = assertThrows<IllegalStateException> { HttpFetcher.fetchBytes("$base/broken") }
        assertEquals("GET request to $base/broken returned 500 with error database is down", failure.message)

        val client = createClient()
        val token = client.target("$base/token").request().get(OAuthTokenResponse::class.java)
        assertEquals("abc", token.accessToken)
        // expires_in is 3600 seconds, or 3 600 000 ms. The bound of 3 500 000 leaves 100 seconds
        // for the time the call itself takes.
        assertTrue(token.millisUntilExpiry > 3_500_000 && !token.isExpiringSoon)
        // A 500 reply is returned, not thrown, and statusEnum maps its code to the matching enum
        // constant.
        assertEquals(Response.Status.INTERNAL_SERVER_ERROR, client.target("$base/broken").request().get().statusEnum)

        val apache = createHttpClient()
        // useResponse hands the response to the block and returns the block's result.
        assertEquals("hello", apache.execute(HttpGet("$base/ok")).useResponse { EntityUtils.toString(it.entity) })
    }

    @Test
    fun `the ping handler answers a ping request`() = withHttpServer { base ->
        System.setProperty("allowInsecureConnections", "true")
        // The salt in the query must come back in the PingResponse, here 9, together with OK and
        // no action.
        val answer = HttpFetcher.fetchString("$base/rpc/ping.action?salt=9&machineId=m")!!
        val ping = com.jetbrains.ls.util.ResponseMarshaller.unmarshall(answer) as PingResponse
        assertEquals(Triple(ResponseCode.OK, 9L, com.jetbrains.ls.responses.Action.NONE), Triple(ping.responseCode, ping.salt, ping.action))
        // Without a salt, the reply carries an error text instead.
        assertTrue(HttpFetcher.fetchString("$base/rpc/ping.action?machineId=m")!!.contains("Salt not specified"))
    }

    @Test
    fun `files are downloaded from an SFTP server into a storage and a folder`() {
        val remote = Files.createTempDirectory("sftp-remote").toFile()
        File(remote, "a.txt").writeText("alpha")
        File(remote, "b.txt").writeText("beta")
        // Host keys are generated into a temporary file, so the client's known-hosts line can be
        // built from them below.
        val hostKeys = SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sftp-keys").resolve("host.ser"))
        val sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 22
            keyPairProvider = hostKeys
            // Only reporter with password secret is accepted; the last step relies on any other
            // password failing.
            setPasswordAuthenticator { user, password, _ -> user == "reporter" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // The virtual file system makes the remote directory the root, so '/' in the downloads
            // below means that directory.
            fileSystemFactory = org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory(remote.toPath())
            start()
        }
        try {
            // A known-hosts line: the host followed by the server's public key in OpenSSH form, so
            // host key checking can pass.
            val knownHosts = "127.0.0.1 " + PublicKeyEntry.toString(hostKeys.loadKeys(null).first().public)
            val transfer = SftpTransfer("reporter", "secret", "127.0.0.1", knownHosts)
            val target = "sftp-test-${System.nanoTime()}"
            // Each file is stored under target/name, and downloadFiles returns those ids in
            // request order.
            assertEquals(listOf("$target/a.txt", "$target/b.txt"), transfer.downloadFiles("/", target, listOf("a.txt", "b.txt"), FileStorage()))
            assertEquals("beta", FileStorage().load("$target/b.txt")!!.decodeToString())
            val local = Files.createTempDirectory("sftp-local").resolve("copy").toString()
            // The copy directory does not exist beforehand, yet the file must end up in it.
            // OVERWRITE is the JSch transfer mode.
            transfer.downloadFilesToDirectory("/", local, listOf("a.txt"), com.jcraft.jsch.ChannelSftp.OVERWRITE)
            assertEquals("alpha", File(local, "a.txt").readText())
            // A wrong password must fail with JSchException.
            assertThrows<com.jcraft.jsch.JSchException> { SftpTransfer("reporter", "wrong", "127.0.0.1", knownHosts).downloadFiles("/", target, listOf("a.txt"), FileStorage()) }
        } finally {
            // stop(true) stops the server at once.
            sshd.stop(true)
        }
    }

    @Test
    fun `messages are sent, received and deleted on a local SQS endpoint`() {
        // An in-process SQS-compatible server on a free port.
        val sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start()
        try {
            val endpoint = "http://127.0.0.1:${sqs.waitUntilStarted().localAddress().port}"
            // These properties are set before SqsQueue is built, and SqsQueue receives only a
            // queue URL.
            System.setProperty("aws.region", "us-east-1")
            System.setProperty("aws.accessKeyId", "x")
            System.setProperty("aws.secretKey", "x")
            // A separate client creates the queue and supplies its URL.
            val admin = AmazonSQSClientBuilder.standard()
                .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials("x", "x"))).build()
            val queue = SqsQueue(admin.createQueue("reports").queueUrl)
            // queueName must give the name the queue was created with.
            assertEquals("reports", queue.queueName)
            queue.sendMessage(SqsQueue.SimpleMessage("one"))
            // Both batch entries must be accepted.
            assertEquals(2, queue.sendMessageBatch(SqsQueue.SimpleMessage("two"), SqsQueue.SimpleMessage("three")).successful.size)
            // streamMessages is drained into a list. All three bodies must arrive, in any order,
            // hence the set comparison.
            val received = queue.streamMessages().toList()
            assertEquals(setOf("one", "two", "three"), received.map { it.body }.toSet())
            received.forEach { queue.deleteMessage(it) }
            // A short pause before the final receive, which must find nothing after the deletes.
            Thread.sleep(100)
            assertEquals(0, queue.receiveMessages(10).count())
        } finally {
            sqs.stopAndWait()
        }
    }

    @Test
    fun `a chain signer presents its certificates after the signature`() {
        val dir = Files.createTempDirectory("signer").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val store = File(dir, "keys.p12")
        // keytool makes a PKCS12 store with one RSA key under alias s. waitFor ensures the file is
        // complete before it is loaded.
        ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "s",
                       "-keyalg", "RSA", "-dname", "CN=signer", "-validity", "2").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val certificate = keys.getCertificate("s") as X509Certificate
        // An anonymous subclass that signs with SHA256withRSA and presents one certificate.
        val signer = object : X509ChainSigner("SHA256withRSA", keys.getKey("s", "secret".toCharArray()) as PrivateKey, listOf(certificate)) {}
        val encodedCertificate = Base64.getEncoder().encodeToString(certificate.encoded)
        // With KEY_SEPARATOR, the output is the algorithm, the Base64 signature and the Base64
        // certificate joined by dashes. \Q...\E keeps characters such as '+' in the certificate
        // from acting as regex syntax.
        assertTrue(signer.encode("data".toByteArray(), X509ChainSigner.KEY_SEPARATOR).matches(Regex("SHA256withRSA-[A-Za-z0-9+/=]+-\\Q$encodedCertificate\\E")))
        // With the default separator, the certificate still comes last.
        assertTrue(signer.encode("data".toByteArray()).endsWith(encodedCertificate))
    }
}
