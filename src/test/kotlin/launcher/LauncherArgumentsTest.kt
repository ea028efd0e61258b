/*
 * Checks how the launcher's argument parser sorts a command line into launcher options, JVM
 * options, a command with its sub-command, and application arguments. parse wraps each command
 * line in an Arguments built on the current directory, using a parser that knows the run and
 * daemon commands.
 */
package launcher

import com.jetbrains.launcher.AppFilesEx
import com.jetbrains.launcher.Arguments
import com.jetbrains.launcher.CoreArguments
import com.jetbrains.launcher.LauncherArgumentsParser
import com.jetbrains.launcher.LogLevel
import com.jetbrains.launcher.ep.commands.MacDaemon
import com.jetbrains.launcher.ep.commands.Run
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LauncherArgumentsTest {
    private val parser = LauncherArgumentsParser(listOf(Run(), MacDaemon()))

    private fun parse(vararg cmdLine: String) = Arguments(CoreArguments(AppFilesEx(File(".")), true), arrayOf(*cmdLine), parser, false)

    @Test
    fun `options, JVM options, launcher and application arguments are told apart`() {
        // Options and -J options before the command belong to the launcher. After the sub-command,
        // everything is passed through unchanged, even '-Jx'.
        val args = parse("--debug", "-J-Xmx1g", "daemon", "install", "--user", "u", "--quiet", "-Jx")
        assertEquals("daemon", args.commandName)
        assertEquals("install", args.getSubCommandName(1))
        assertEquals(listOf("--user", "u", "--quiet", "-Jx"), args.applicationArguments)
        // -J-Xmx1g given before the command lands in jvmOptions1 with the -J prefix removed.
        assertEquals(listOf("-Xmx1g"), args.jvmOptions1)
        assertEquals(LogLevel.DEBUG, args.logLevel)

        val run = parse("--quiet", "--debug", "run", "from-service", "--J-Dx=1", "Main", "a")
        // With both --quiet and --debug given in this order, the level is WARN; with neither flag
        // it is INFO.
        assertEquals(LogLevel.WARN, run.logLevel)
        // After the run command, --J options go to jvmOptions2 with the --J prefix removed.
        assertEquals(listOf("-Dx=1"), run.jvmOptions2)
        assertEquals(listOf("Main", "a"), run.applicationArguments)
        // 'from-service' marks a run as started from a service.
        assertTrue(run.isSyncRun && run.isStartedFromService)
        assertFalse(run.isConsole)
        assertEquals(LogLevel.INFO, parse("run").logLevel)
        assertTrue(parse("--force", "--launcher", "configure").let { it.containsForceOption() && it.containsLauncherOption() })
    }
}
