/*
 * Supplies the defaults shared by launcher commands and the common run path. reinitLogsAndDoRun
 * rebuilds the log4j configuration from the arguments and only then calls the subclass's doRun, so
 * each run starts with fresh logging. Logs go to standard error and, unless a subclass opts out,
 * also to launcher.log in the launcher logs folder. A subclass that overrides none of the defaults
 * is always available, is a plain non-dev command, uses its name as its order key and prints the
 * same standalone usage as in a list.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.LoggerMode;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.jetbrains.annotations.NotNull;

public abstract class BaseCommand implements Command {
  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return true;
  }

  @Override
  public @NotNull String getOrderId() {
    return getName();
  }

  @Override
  public @NotNull Command.CommandType getType(@NotNull Arguments args) {
    return Command.CommandType.COMMAND;
  }

  public @NotNull String getFullName() {
    return getName();
  }

  protected @NotNull LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE;
  }

  /**
   * Commands that do log into the launcher log file in the logs folder as well as to the console.
   */
  protected boolean readsFromOrWritesToLogsFolder() {
    return true;
  }

  protected abstract @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException;

  @Override
  public @NotNull LauncherExitCode reinitLogsAndDoRun(@NotNull LauncherContextEx context) throws InitException {
    initLogs(context);
    return doRun(context);
  }

  protected void initLogs(@NotNull LauncherContextEx context) {
    Arguments args = context.getArguments();
    LogLevel logLevel = args.getLogLevel();
    // The console threshold is ERROR for CONSOLE_ERROR_ONLY commands and the chosen level
    // otherwise. The root logger below keeps the chosen level, so with INFO in that mode the file
    // gets INFO and WARN lines while the console shows only ERROR.
    Level level = getLoggerMode(args) == LoggerMode.CONSOLE_ERROR_ONLY ? Level.ERROR : Level.valueOf(logLevel.name());
    ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
    // Console lines carry only the message; the file layout adds the date, level and logger name.
    builder.add(builder.newAppender("console", "Console")
                  .addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
                  .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%m%n"))
                  .add(builder.newFilter("ThresholdFilter", "ACCEPT", "DENY").addAttribute("level", level)));
    RootLoggerComponentBuilder root = builder.newRootLogger(Level.valueOf(logLevel.name())).add(builder.newAppenderRef("console"));
    if (readsFromOrWritesToLogsFolder()) {
      File logFile = new File(context.getAppFiles().getLauncherLogsFolder(), "launcher.log");
      builder.add(builder.newAppender("file", "File")
                    .addAttribute("fileName", logFile.getAbsolutePath())
                    .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d %-5p %c{1} - %m%n")));
      root.add(builder.newAppenderRef("file"));
    }
    builder.add(root);
    // Replaces the whole active configuration, so appenders left from an earlier command's setup
    // are dropped.
    Configurator.reconfigure(builder.build());
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printUsage(printer, context);
  }

  /**
   * Points a user at the command's detailed help; composite commands override this.
   */
  protected @NotNull String getComplexCommandUsageText() {
    return "use \"" + getFullName() + " --help\" for details";
  }
}
