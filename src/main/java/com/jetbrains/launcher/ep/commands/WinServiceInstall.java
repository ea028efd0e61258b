/*
 * The "install" subcommand creates the Windows service by running the JetService executable with
 * "install", the settings file path and the user's arguments. It refuses to run when no
 * application arguments are given and does not need the service to exist beforehand. Its
 * standalone usage shows the two accepted forms, running as the system account or as a named user.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WinServiceInstall extends BaseWinServiceSubCommand {
    @NotNull
    private static final String NAME = "install"; // NON-NLS

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected boolean requiresInstalledService() {
        // Installing creates the service, so no existing service is demanded.
        return false;
    }

    @NotNull
    @Override
    protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
        return getJetServiceCmdLine(context, NAME);
    }

    @NotNull
    @Override
    protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
        // Without arguments neither /runAsSystem nor /user=... reaches JetService, so the run is
        // stopped before any process starts.
        if (context.getArguments().getApplicationArguments().isEmpty()) throw new IllegalArgumentException();
        return super.doRun(context);
    }

    @Nullable
    @Override
    protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) throws InitException {
        // Post-configuration work is delegated to the install-specific handler inherited from the
        // base class.
        return afterServiceConfiguredForInstall(context);
    }

    @Override
    protected int getIllegalStateExitCodeValue() {
        // This is the exit value reported for the illegal-state case during install.
        return 1;
    }

    @Override
    public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        printer.print(getFullName(), "installs " + context.getAppConfig().getAppName().getName() + " Windows service, " + getComplexCommandUsageText()); // NON-NLS
    }

    @Override
    public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
        final String serviceName = context.getAppConfig().getAppName().getName();
        printer.print(getFullName() + " /runAsSystem", "installs " + serviceName + " Windows service to be run under system account"); // NON-NLS
        printer.print(getFullName() + " /user=<user> [/domain=<domain>] /password=<password>",
                "installs " + serviceName + " Windows service to be run under the specified user account"); // NON-NLS
        // The "--force" hint is printed through the error console logger, after the two usage
        // lines.
        ConsoleLogger.error("Use \"--force\" option to uninstall the service first in case it already exists"); // NON-NLS
    }
}
