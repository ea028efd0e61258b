/*
 * Drives the launcher end to end. It configures the simple-application facade in a temporary home
 * and starts a run on a background thread, with RecordingMain as the main class and two extra
 * arguments. It then checks the arguments RecordingMain wrote, queries status and stops the run.
 * Finally it expects a run without a main class to return 1.
 */
package launcher

import com.jetbrains.launcher.Launcher
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Writes its arguments, joined by single spaces, to the file named by recording.file, so "a" and
 * "b" are stored as "a b".
 */
object RecordingMain {
    @JvmStatic
    fun main(args: Array<String>) {
        File(System.getProperty("recording.file")).writeText(args.joinToString(" "))
    }
}

class SimpleApplicationTest {
    @Test
    fun `the simple application runs the named main class with the other arguments`() {
        val home = Files.createTempDirectory("simple-app").toFile()
        val recording = File(home, "args.txt")
        System.setProperty("launcher.app.home", home.path)
        System.setProperty("recording.file", recording.path)
        assertEquals(0, Launcher.run(arrayOf("configure", "--launcher", "--facade=com.jetbrains.launcher.wrappers.SimpleApplication")))
        // A run stays inside Launcher.run while the application is alive, so it needs its own
        // thread for the main thread to go on checking.
        val run = Thread { Launcher.run(arrayOf("run", RecordingMain::class.java.name, "a", "b")) }.apply { start() }
        // Waits up to about ten seconds, in 100 checks 100 ms apart, for RecordingMain to write
        // the file.
        repeat(100) { if (!recording.exists()) Thread.sleep(100) }
        assertEquals("a b", recording.readText())
        assertEquals(0, Launcher.run(arrayOf("status")))
        assertEquals(0, Launcher.run(arrayOf("stop")))
        run.join(10_000)
        assertEquals(1, Launcher.run(arrayOf("run")), "without a main class the start fails")
    }
}
