/*
 * The "prepare-config" developer subcommand only writes the JetService XML settings for the
 * application. It starts no external process, reports through the console at error level only,
 * stays out of the logs folder and runs whether or not the service is installed. It implements
 * Configure.ServiceConfig alongside the shared Windows service behaviour.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WinServicePrepareConfig extends BaseWinServiceSubCommand implements Configure.ServiceConfig {
    @NotNull
    private static final String NAME = "prepare-config"; // NON-NLS

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    @NotNull
    @Override
    public Command.CommandType getType(@NotNull Arguments args) {
        return Command.CommandType.DEV_COMMAND;
    }

    @NotNull
    @Override
    protected LoggerMode getLoggerMode(@NotNull Arguments args) {
        return LoggerMode.CONSOLE_ERROR_ONLY;
    }

    @Override
    protected boolean readsFromOrWritesToLogsFolder() {
        return false;
    }

    /**
     * Null means there is no JetService or net.exe command line to run; the work ends once the
     * settings are written.
     */
    @Nullable
    @Override
    protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
        return null;
    }

    @Override
    protected boolean requiresInstalledService() {
        return false;
    }

    /**
     * Post-configuration work is delegated to the prepare-config handler inherited from the base
     * class.
     */
    @Nullable
    @Override
    protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) {
        return afterServiceConfiguredForPrepareConfig(context);
    }

    @Override
    protected int getIllegalStateExitCodeValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        printer.print(getFullName(), "creates JetService XML configuration for " + context.getAppConfig().getAppName().getName());
    }
}
