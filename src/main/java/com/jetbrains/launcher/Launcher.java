/*
 * Turns a command line into an exit code. run builds a fixed list of six commands, parses the
 * command line with a parser built from that same list, creates the launcher context, and then
 * picks a command. With no match it prints the general usage. With --help among the application
 * arguments it prints that command's usage. Otherwise it runs the command: an
 * IllegalArgumentException gives WRONG_USAGE, and an InitException gives ERROR. main hands the
 * result to System.exit.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.ep.commands.BaseCommand;
import com.jetbrains.launcher.ep.commands.BaseCompositeCommand;
import com.jetbrains.launcher.ep.commands.Configure;
import com.jetbrains.launcher.ep.commands.MacDaemon;
import com.jetbrains.launcher.ep.commands.Run;
import com.jetbrains.launcher.ep.commands.Status;
import com.jetbrains.launcher.ep.commands.Stop;
import com.jetbrains.launcher.ep.commands.WinService;
import com.jetbrains.launcher.log.ConsoleLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The start: parses the command line and runs the command it names. The application home is the
 * "launcher.app.home" system property, or the current folder.
 */
public class Launcher {
  public static void main(String[] args) {
    // run only returns the code, so other code can call it without ending the JVM.
    System.exit(run(args));
  }

  public static int run(@NotNull String[] cmdLine) {
    List<BaseCommand> commands = Arrays.asList(new Run(), new Stop(), new Status(), new Configure(), new WinService(), new MacDaemon());
    AppFilesEx appFiles = new AppFilesEx(new File(System.getProperty("launcher.app.home", ".")));
    Arguments args = new Arguments(new CoreArguments(appFiles, true), cmdLine, new LauncherArgumentsParser(commands), false);
    BaseCommand command = null;
    try {
      // Context creation sits inside the try, so an InitException raised here is also reported
      // with the ERROR code.
      LauncherContextEx context = new LauncherContextEx(args);
      command = findCommand(commands, args);
      if (command == null) {
        printUsage(commands, context);
        return LauncherExitCode.WRONG_USAGE.getCode();
      }
      // The check happens after the command is found, so an unknown command with --help still gets
      // the general usage.
      if (args.getApplicationArguments().contains("--help")) {
        command.printStandaloneUsage(Launcher::printLine, context);
        return LauncherExitCode.OK.getCode();
      }
      try {
        return command.reinitLogsAndDoRun(context).getCode();
      }
      catch (IllegalArgumentException e) {
        ConsoleLogger.error("Wrong arguments for \"" + command.getFullName() + "\". Usage:");
        command.printStandaloneUsage(Launcher::printLine, context);
        return LauncherExitCode.WRONG_USAGE.getCode();
      }
    }
    catch (InitException e) {
      // When there is no cause, the concatenation prints "null" after the colon.
      ConsoleLogger.error(e.getMessage() + ": " + e.getCause());
      return LauncherExitCode.ERROR.getCode();
    }
  }

  /**
   * The command the launcher arguments name, down to the deepest sub-command named.
   */
  private static @Nullable BaseCommand findCommand(@NotNull List<BaseCommand> commands, @NotNull Arguments args) {
    BaseCommand command = null;
    for (BaseCommand candidate : commands) {
      // A later available candidate with the same name overwrites an earlier one, so the last
      // match wins; unavailable candidates are skipped.
      if (candidate.getName().equals(args.getCommandName()) && candidate.isAvailable(args)) command = candidate;
    }
    // Sub-command names are read from position 1 on. For "a b c", where b is a sub-command of a
    // but c is not one of b, the result is b.
    for (int i = 1; command instanceof BaseCompositeCommand; i++) {
      BaseCommand sub = ((BaseCompositeCommand)command).findSubCommand(args.getSubCommandName(i));
      if (sub == null) break;
      command = sub;
    }
    return command;
  }

  private static void printUsage(@NotNull List<BaseCommand> commands, @NotNull LauncherContext context) {
    ConsoleLogger.error("Usage: <command> [options]");
    ConsoleLogger.error("Commands:");
    // Non-COMMAND types are listed only when the dev option is given; the rest are ordered by
    // getOrderId.
    commands.stream()
      .filter(c -> c.isAvailable(context.getArguments()))
      .filter(c -> c.getType(context.getArguments()) == Command.CommandType.COMMAND || context.getArguments().containsDevOption())
      .sorted(Comparator.comparing(Command::getOrderId))
      .forEach(c -> c.printUsage(Launcher::printLine, context));
    ConsoleLogger.error("Options: --debug, --quiet, --force, --dev, --launcher");
  }

  private static void printLine(@NotNull String command, @NotNull String description) {
    // All usage text, including --help output, goes through ConsoleLogger.error.
    ConsoleLogger.error("  " + command + " - " + description);
  }
}
