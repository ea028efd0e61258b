package support

import com.jetbrains.launcher.Launcher
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import standin.AccountService

/**
 * Starts the account service stand-in and the server the way a user does (launcher "configure",
 * then "run"), in this test JVM; each test class runs in a JVM of its own.
 */
object TestServer {
    const val LOGIN = "admin"
    const val PASSWORD = "secret"

    val home: File = Files.createTempDirectory("fls-home").toFile()
    val account = AccountService(0, LOGIN, PASSWORD, File(home, "account-logs")).also { it.start() }
    var port = 0
        private set

    init {
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
        System.setProperty("launcher.app.home", home.path)
        System.setProperty("jb.service.configuration.url", "http://127.0.0.1:${account.port}/config.xml")
        System.setProperty("dallalio.profile.url", "http://127.0.0.1:${account.port}")
    }

    fun start(vararg settings: String): Int {
        port = ServerSocket(0).use { it.localPort }
        check(launcher("configure", "--listen=127.0.0.1", "--port=$port", *settings) == 0)
        Thread { launcher("run") }.apply { isDaemon = true }.start()
        repeat(100) {
            if (runCatching { get("/health").code == 200 }.getOrDefault(false)) return port
            Thread.sleep(100)
        }
        error("The server did not start")
    }

    fun launcher(vararg args: String): Int = Launcher.run(arrayOf(*args))

    class Answer(val code: Int, val body: String, val headers: Map<String, List<String>>)

    fun get(path: String, headers: Map<String, String> = emptyMap()): Answer {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        return Answer(code, body, connection.headerFields.filterKeys { it != null })
    }
}
