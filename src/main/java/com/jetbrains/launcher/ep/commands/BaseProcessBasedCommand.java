package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.util.ProcessUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command that does its work by running a system program.
 */
public abstract class BaseProcessBasedCommand extends BaseCommand {
  /**
   * Turns the program's exit code into the launcher's.
   */
  public interface ExitCodeConverter {
    ExitCodeConverter DEFAULT = exitCode -> exitCode == 0 ? LauncherExitCode.OK : LauncherExitCode.ERROR;

    @NotNull
    LauncherExitCode convert(int exitCode);
  }

  /**
   * The program and its arguments, or null when the command runs no program.
   */
  protected abstract @Nullable List<String> buildProcessCmdLine(@NotNull LauncherContext context);

  /**
   * Runs the program; its output goes to the debug log, and unless quiet, its error output and a
   * failure to start it go to the error log.
   */
  protected static @NotNull LauncherExitCode runProcess(@NotNull File workDir, @NotNull List<String> cmdLine, boolean quiet,
                                                         @NotNull Logger log, @NotNull ExitCodeConverter converter) {
    log.debug("Running " + cmdLine);
    try {
      ProcessUtil.ExecutionResult result = ProcessUtil.runCommand(workDir, cmdLine.toArray(new String[0]));
      for (String line : result.getStdout()) log.debug(line);
      for (String line : result.getStderr()) {
        if (quiet) log.debug(line); else log.error(line);
      }
      return converter.convert(result.getExitCode());
    }
    catch (Exception e) {
      if (quiet) log.debug("Failed to run " + cmdLine.get(0) + ": " + e.getMessage());
      else log.error("Failed to run " + cmdLine.get(0) + ": " + e.getMessage());
      return LauncherExitCode.ERROR;
    }
  }
}
