/*
 * Holds a fixed list of sub-commands, looked up by exact name, and lists them. In a full usage
 * listing the group prints one line of its own, while its standalone usage prints the lines of
 * each sub-command. Dev sub-commands appear there only with the dev option.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command whose second launcher argument names one of its sub-commands.
 */
public abstract class BaseCompositeCommand extends BaseCommand {
  private final @NotNull List<BaseCommand> mySubCommands;

  protected BaseCompositeCommand(@NotNull BaseCommand... subCommands) {
    // Arrays.asList gives a fixed-size view backed by the varargs array, so the list cannot grow
    // or shrink.
    mySubCommands = Arrays.asList(subCommands);
  }

  public @NotNull List<BaseCommand> getSubCommands() {
    return mySubCommands;
  }

  public @Nullable BaseCommand findSubCommand(@Nullable String name) {
    for (BaseCommand command : mySubCommands) {
      // A null name matches nothing, because equals with a null argument returns false, so the
      // result is then null.
      if (command.getName().equals(name)) return command;
    }
    return null;
  }

  /**
   * Runs when no sub-command is named: the usage of each sub-command is printed.
   */
  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    ConsoleLogger.error("Usage:");
    printStandaloneUsage((command, description) -> ConsoleLogger.error("  " + command + " - " + description), context);
    // Printing the usage here still counts as wrong usage, so the launcher exits with code 2.
    return LauncherExitCode.WRONG_USAGE;
  }

  protected abstract @NotNull String getUsageDescription(@NotNull LauncherContext context);

  protected void printAdditionalStandaloneUsageInfo() {
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), getUsageDescription(context));
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    for (BaseCommand command : mySubCommands) {
      // A DEV_COMMAND sub-command is listed only when the dev option is present.
      if (command.getType(context.getArguments()) == Command.CommandType.COMMAND || context.getArguments().containsDevOption()) {
        command.printUsage(printer, context);
      }
    }
    printAdditionalStandaloneUsageInfo();
  }

  @Override
  protected @NotNull String getComplexCommandUsageText() {
    return "use \"" + getFullName() + "\" without a sub-command for the list of sub-commands";
  }
}
