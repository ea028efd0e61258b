/*
 * Each test walks one service manager through its whole command cycle: install, repeated install,
 * start, stop, restart, prepare-config and uninstall. Along the way it checks exit codes, printed
 * text, files written under the temporary home, and the program calls recorded in calls.log. In
 * the assertions, exit code 2 goes with usage errors and 3 with commands that find the daemon or
 * service already installed, started or removed. Each test instance gets a fresh temporary work
 * tree, so one test's plist, settings and call log cannot affect another.
 */
package launcher

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs bin/launcher.sh as a user types it, with the stand-ins of the system programs (stubs/bin) on
 * the PATH and the OS name the commands need.
 */
class LauncherCommandsTest {
    /**
     * The working directory, against which bin/ and stubs/ are resolved.
     */
    private val checkout = File(".").absoluteFile
    private val work: File = Files.createTempDirectory("launcher-commands").toFile()
    /**
     * The application home the script is pointed at. Its bin directory is created up front to
     * receive the daemon script copy.
     */
    private val home = File(work, "home").also { File(it, "bin").mkdirs() }
    /**
     * Directory passed to the script in LAUNCHER_STANDIN_DIR; calls.log is read from it.
     */
    private val standin = File(work, "standin")

    private class Result(val code: Int, val output: String)

    private fun launcher(os: String, vararg args: String): Result {
        // stderr is merged into stdout, so the assertions see error messages too.
        val process = ProcessBuilder(listOf(File(checkout, "bin/launcher.sh").path) + args).redirectErrorStream(true).apply {
            // stubs/bin comes first on PATH, so its programs are found before any others with the
            // same name.
            environment()["PATH"] = File(checkout, "stubs/bin").path + File.pathSeparator + System.getenv("PATH")
            environment()["LAUNCHER_APP_HOME"] = home.path
            environment()["LAUNCHER_STANDIN_DIR"] = standin.path
            environment()["LAUNCH_DAEMONS_DIR"] = File(work, "LaunchDaemons").path
            // JAVA_OPTS passes the OS name the launcher should act on and the path of the
            // JetService.exe it should call.
            environment()["JAVA_OPTS"] = "-Dlauncher.os.name=$os -Dlauncher.jetservice=" + File(checkout, "stubs/bin/JetService.exe").path
        }.start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        val output = process.inputStream.readBytes().decodeToString()
        return Result(process.waitFor(), output)
    }

    /**
     * One line per recorded program call, most recent last.
     */
    private fun calls() = File(standin, "calls.log").readLines()

    @Test
    fun `daemon commands drive launchd through the daemon script`() {
        // The daemon commands need mac-daemon.sh in the home's bin directory, so it is copied
        // there and made executable.
        File(checkout, "bin/mac-daemon.sh").copyTo(File(home, "bin/mac-daemon.sh")).setExecutable(true)
        val mac = "Mac_OS_X"
        val usage = launcher(mac)
        // With no arguments, the launcher prints usage and exits with 2. On this OS the daemon
        // command is listed and the service command is not.
        assertEquals(2, usage.code)
        assertTrue(usage.output.contains("daemon - manages license server daemon") && !usage.output.contains("service - "), usage.output)

        assertEquals(0, launcher(mac, "daemon", "install", "--user", "u").code)
        val plist = File(work, "LaunchDaemons/com.jetbrains.ls.floating.plist")
        // The plist names the given user and the launcher script inside the home.
        assertTrue(plist.readText().contains("<string>u</string>") && plist.readText().contains("<string>${home.path}/bin/launcher.sh</string>"))
        assertTrue(File(home, "conf/launcher.properties").readText().contains("mac-daemon-user=u"))
        // A second install without --force is refused with exit code 3, while --force lets it
        // through.
        val again = launcher(mac, "daemon", "install")
        assertEquals(3, again.code)
        assertTrue(again.output.contains("is already installed"), again.output)
        assertEquals(0, launcher(mac, "daemon", "install", "--force").code)

        assertEquals(0, launcher(mac, "daemon", "start").code)
        assertEquals("launchctl load -w ${plist.path}", calls().last())
        assertEquals(3, launcher(mac, "daemon", "start").code)
        assertTrue(launcher(mac, "daemon", "status").output.contains("License server is not running"))
        assertEquals(0, launcher(mac, "daemon", "stop").code)
        assertEquals("launchctl unload ${plist.path}", calls().last())
        assertTrue(launcher(mac, "daemon", "restart").output.contains("License server daemon was restarted"))
        // prepare-config prints the path of the plist it writes under conf.
        assertEquals(File(home, "conf/launcher.mac.daemon.plist").path, launcher(mac, "daemon", "prepare-config").output.trim())
        assertEquals(0, launcher(mac, "daemon", "uninstall").code)
        // Uninstall removes both the installed plist and the copy under conf.
        assertFalse(plist.exists() || File(home, "conf/launcher.mac.daemon.plist").exists())
        assertEquals(3, launcher(mac, "daemon", "uninstall").code)
    }

    @Test
    fun `service commands drive the service wrapper, sc and net`() {
        val windows = "Windows_10"
        val settings = File(home, "conf/launcher.win.service.settings.xml")
        // install without /runAsSystem is rejected with exit code 2. The hint names the required
        // flag, and no settings file is written.
        val bare = launcher(windows, "service", "install")
        assertEquals(2, bare.code)
        assertTrue(bare.output.contains("service install /runAsSystem"), bare.output)
        assertFalse(settings.exists())

        assertEquals(0, launcher(windows, "service", "install", "/runAsSystem").code)
        assertTrue(settings.readText().contains("<name>FloatingLicenseServer</name>"))
        // The install goes through JetService.exe, pointing it at the settings file written just
        // before.
        assertEquals("JetService.exe install /settings=${settings.path} /runAsSystem", calls().last())
        assertEquals(3, launcher(windows, "service", "install", "/runAsSystem").code)

        assertEquals(0, launcher(windows, "service", "start").code)
        assertEquals("net.exe start FloatingLicenseServer", calls().last())
        assertEquals(3, launcher(windows, "service", "start").code, "already started")
        assertEquals(0, launcher(windows, "service", "stop").code)
        assertEquals(0, launcher(windows, "service", "restart").code)
        // restart is recorded as a stop followed by a start.
        assertEquals(listOf("net.exe stop FloatingLicenseServer", "net.exe start FloatingLicenseServer"),
                     calls().filter { it.startsWith("net.exe") }.takeLast(2))
        assertEquals(settings.path, launcher(windows, "service", "prepare-config").output.trim())
        assertEquals(0, launcher(windows, "service", "uninstall").code)
        // Uninstall calls JetService.exe delete with the same settings file, and the file is then
        // removed.
        assertEquals("JetService.exe delete /settings=${settings.path}", calls().last())
        assertFalse(settings.exists())
    }
}
