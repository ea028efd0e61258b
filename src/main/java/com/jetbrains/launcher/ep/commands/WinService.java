/*
 * The "service" command groups the Windows service subcommands under one name and is offered only
 * when running on Windows. Its usage text names the application and appends the composite
 * command's usage listing.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.SystemInfo;

import org.jetbrains.annotations.NotNull;

public class WinService extends BaseCompositeCommand {
    @NotNull
    public static final String NAME = "service"; // NON-NLS

    public WinService() {
        // Configure and Status are generic commands given this command's name, while the rest are
        // Windows-specific subcommands.
        super(
                new Configure(NAME),
                new WinServiceInstall(),
                new WinServiceStart(),
                new Status(NAME),
                new WinServiceStop(),
                new WinServiceRestart(),
                new WinServiceUninstall(),
                new WinServicePrepareConfig()
        );
    }

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    @NotNull
    @Override
    public String getOrderId() {
        return "jb";
    }

    @Override
    public boolean isAvailable(@NotNull Arguments args) {
        // Availability depends only on the platform; the arguments are not looked at.
        return SystemInfo.isWindows;
    }

    @NotNull
    @Override
    protected String getUsageDescription(@NotNull LauncherContext context) {
        return "manages " + context.getAppConfig().getAppName().getName() + " Windows service, " + getComplexCommandUsageText(); // NON-NLS
    }
}
