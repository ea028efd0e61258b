/*
 * Windows pieces shared by the service subcommands, supplied as overrides of BaseServiceSubCommand
 * hooks. The service name is read back from existing XML settings text, taken from the app config,
 * and checked with sc.exe GetDisplayName. The settings template is filled by swapping placeholder
 * tokens for config values and paths based on the settings file's folder. Command lines for
 * net.exe and the JetService executable are also built here, both naming the service or settings
 * from the context's app config.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.configs.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseWinServiceSubCommand extends BaseServiceSubCommand {
    @NotNull
    private static final String SERVICE_NAME_PREFIX = "<name>";
    @SuppressWarnings("HardCodedStringLiteral")
    @NotNull
    private static final String SERVICE_NAME_SUFFIX = "</name>";
    @NotNull
    private final Logger LOG = LogManager.getLogger(BaseWinServiceSubCommand.class);

    @NotNull
    @Override
    protected String getServiceCommandName() {
        return "service";
    }

    @NotNull
    @Override
    protected String getServiceTypeName() {
        return "service";
    }

    @NotNull
    @Override
    protected String getServiceNameName() {
        return "name";
    }

    @NotNull
    @Override
    protected BaseServiceSubCommand createServiceUninstallCommand() {
        return new WinServiceUninstall();
    }

    /**
     * Only the first "<name>" is used, and "</name>" is searched from the end of that prefix, so a
     * closing tag placed before it is ignored; either tag missing gives null. Example: "<name>
     * MySvc </name>" gives prefixPos 0 and start 6, and the substring " MySvc " trims to "MySvc".
     */
    @Nullable
    @Override
    protected String doGetOldServiceName(@NotNull String configText) {
        @SuppressWarnings("ConstantConditions")
        final int prefixPos = configText.indexOf(SERVICE_NAME_PREFIX);
        if (prefixPos == -1) return null;

        final int serviceNameStartPos = prefixPos + SERVICE_NAME_PREFIX.length();
        @SuppressWarnings("ConstantConditions")
        final int suffixPos = configText.indexOf(SERVICE_NAME_SUFFIX, serviceNameStartPos);
        if (suffixPos == -1) return null;

        return configText.substring(serviceNameStartPos, suffixPos).trim();
    }

    @NotNull
    @Override
    protected String getCurrentServiceName(@NotNull LauncherContext context) {
        return context.getAppConfig().getWinServiceName();
    }

    /**
     * The check is skipped on Windows XP, where the caller's defaultValue is returned unchanged.
     */
    @Override
    protected boolean serviceExists(
            @NotNull LauncherContext context,
            @SuppressWarnings("SameParameterValue")
            @NotNull String serviceName,
            boolean defaultValue) {
        if (SystemInfo.isWindowsXP) return defaultValue;

        final List<String> command = Arrays.asList(
            "sc.exe", // NON-NLS
            "GetDisplayName", // NON-NLS
            serviceName
        );

        // Any exit code other than OK, whether the service is missing or sc.exe fails, is treated
        // as the service not existing.
        final LauncherExitCode exitCode = runProcess(context.getAppFiles().getAppHome(), command, true, LOG, ExitCodeConverter.DEFAULT);
        return exitCode == LauncherExitCode.OK;
    }

    @NotNull
    @Override
    protected String getServiceConfigDistFileName() {
        return "launcher.win.service.settings.xml.dist"; // NON-NLS
    }

    @NotNull
    @Override
    public File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles) {
        return appConfigFiles.getWinServiceConfigFile();
    }

    /**
     * Each placeholder token in the template text is replaced in turn by chained String.replace
     * calls, so every occurrence of a token is swapped.
     */
    @NotNull
    @Override
    protected String prepareConfigText(
            @NotNull String text, @NotNull File serviceConfigFile, @NotNull LauncherContext context) throws IOException {
        // The settings file's folder is the base for the logs and work paths, so a file with no
        // parent is rejected with an IOException rather than writing paths with no base.
        final File serviceBaseDir = serviceConfigFile.getParentFile();
        if (serviceBaseDir == null) throw new IOException("Failed to get parent file for: " + serviceConfigFile.getAbsolutePath()); // NON-NLS

        final AppFilesEx appFiles = context.getAppFiles();
        final AppConfig appConfig = context.getAppConfig();

        //noinspection HardCodedStringLiteral
        return text.replace("#%$!-WIN-SERVICE-NAME-!$%#", appConfig.getWinServiceName()) // NON-NLS
                .replace("#%$!-APP-DISPLAY-NAME-!$%#", appConfig.getAppName().getName()) // NON-NLS
                .replace("#%$!-APP-DESCRIPTION-!$%#", appConfig.getAppDescription()) // NON-NLS
                .replace("#%$!-LOGS-DIR-!$%#", getServiceLogsDirPath(appFiles, serviceBaseDir)) // NON-NLS
                .replace("#%$!-STARTED-MARKER-!$%#", "###-STARTED-f0SJK3P4wGKm6dOdWlouxGHLBO5Pogsbq27V7h9M-###") // NON-NLS
                .replace("#%$!-STOP-TIMEOUT-MINUTES-!$%#", String.valueOf(appConfig.getStopTimeoutSeconds() / 60 + 1)) // NON-NLS
                .replace("#%$!-WORK-DIR-!$%#", getServiceWorkDirPath(appFiles, serviceBaseDir)); // NON-NLS
    }

    @NotNull
    private static String getServiceLogsDirPath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir) {
        return getServiceFilePath(appFiles, serviceBaseDir, appFiles.getLauncherLogsFolder());
    }

    @NotNull
    private static String getServiceWorkDirPath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir) {
        return getServiceFilePath(appFiles, serviceBaseDir, appFiles.getAppHome());
    }

    /**
     * Both the logs folder and the work dir (app home) go through getMovingSafePath with the
     * settings file's folder as its base.
     */
    @NotNull
    private static String getServiceFilePath(@NotNull AppFiles appFiles, @NotNull File serviceBaseDir, @NotNull File serviceFile) {
        return appFiles.getBaseFiles().getMovingSafePath(serviceBaseDir, serviceFile);
    }

    /**
     * Produces exactly three entries, for example "net.exe", command, then the configured Windows
     * service name.
     */
    @NotNull
    protected static List<String> getNetExeCmdLine(@NotNull final LauncherContext context, @SuppressWarnings("SameParameterValue") @NotNull final String command) {
        return new ArrayList<String>() {{
            add("net.exe");
            add(command);
            add(context.getAppConfig().getWinServiceName());
        }};
    }

    /**
     * Order is the JetService executable's absolute path, the command, "/settings=" with the
     * absolute settings file path, then every application argument verbatim in the order given.
     */
    @NotNull
    protected static List<String> getJetServiceCmdLine(@NotNull final LauncherContext context, @SuppressWarnings("SameParameterValue") @NotNull final String command) {
        return new ArrayList<String>() {{
            final AppFiles appFiles = context.getAppFiles();
            add(appFiles.getJetServiceExecutable().getAbsolutePath());
            add(command);
            //noinspection HardCodedStringLiteral
            add("/settings=" + context.getAppConfigFiles().getWinServiceConfigFile().getAbsolutePath()); // NON-NLS
            addAll(context.getArguments().getApplicationArguments());
        }};
    }
}
