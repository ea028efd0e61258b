/*
 * Splits a launcher command line into global system options, JVM options, launcher parameters and
 * application arguments, then answers queries about them. The constructor walks the arguments once
 * and drives the parser's state machine, while the query methods only read the lists it builds.
 * withCmdLine builds a fresh instance instead of changing this one.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Arguments extends CoreArguments {

  // launcher params
  public static final @NotNull String RUN_ARG = "run";
  public static final @NotNull String RERUN_ARG = "rerun";
  public static final @NotNull String FROM_SERVICE_ARG = "from-service";
  public static final @NotNull String CONFIGURE_ARG = "configure";

  // global system options
  public static final @NotNull String DEV_OPTION = "--dev";
  public static final @NotNull String DEBUG_OPTION = "--debug";
  public static final @NotNull String QUIET_OPTION = "--quiet";
  public static final @NotNull String FORCE_OPTION = "--force";
  public static final @NotNull String LAUNCHER_OPTION = "--launcher";
  public static final @NotNull String APP_OPTION = "--app";

  // special options with prefixes -J and --J
  public static final @NotNull String JVM_OPTION_PREFIX_1 = "-J";
  public static final @NotNull String JVM_OPTION_PREFIX_2 = "--J";

  /**
   * These are recognized in any order only while the parser state is still running, and matching
   * is exact, so "--debug=1" is not a system option.
   */
  private static final @NotNull Set<String> ourSystemOptions = CollectionUtil.set(
    DEV_OPTION, DEBUG_OPTION, QUIET_OPTION, FORCE_OPTION, LAUNCHER_OPTION, APP_OPTION
  );

  private final @NotNull String[] myCmdLine;
  private final @NotNull LauncherArgumentsParser myParser;

  private final @NotNull List<String> myOptions;
  private final @NotNull List<String> myJvmOptions1;
  private final @NotNull List<String> myJvmOptions2;
  private final @NotNull List<String> myLauncherArgs;
  private final @NotNull List<String> myApplicationArgs;

  private final boolean myIsEmbeddedMode;

  public Arguments(@NotNull CoreArguments coreArgs,
                   @NotNull String[] cmdLine,
                   @NotNull LauncherArgumentsParser parser,
                   boolean isEmbeddedMode) {
    // Only the fixed files and the Java-application flag come from coreArgs; every list below is
    // rebuilt from cmdLine alone.
    super(coreArgs.getAppFixedFiles(), coreArgs.isJavaApplication());
    myCmdLine = cmdLine;
    myParser = parser;

    myOptions = new ArrayList<>();
    myJvmOptions1 = new ArrayList<>();
    myJvmOptions2 = new ArrayList<>();
    myLauncherArgs = new ArrayList<>();
    myApplicationArgs = new ArrayList<>();
    myIsEmbeddedMode = isEmbeddedMode;

    // A null state ends launcher parsing. State is never reassigned once null, so every later
    // argument lands in myApplicationArgs, including ones that look like system or JVM options.
    LauncherArgumentsParser.State state = parser.getInitialState();
    for (String arg : cmdLine) {
      if (state != null) {
        if (ourSystemOptions.contains(arg)) {
          myOptions.add(arg);
          continue;
        }

        // JVM prefixes are stripped only for Java applications; otherwise "-Jx" goes to the parser
        // like any other argument. "--Jx" does not match "-J" because its second character is '-',
        // so the two checks never overlap.
        if (coreArgs.isJavaApplication()) {
          if (arg.startsWith(JVM_OPTION_PREFIX_1)) {
            myJvmOptions1.add(arg.substring(JVM_OPTION_PREFIX_1.length()));
            continue;
          }
          else if (arg.startsWith(JVM_OPTION_PREFIX_2)) {
            myJvmOptions2.add(arg.substring(JVM_OPTION_PREFIX_2.length()));
            continue;
          }
        }

        // The argument that makes next return null becomes the first application argument, not a
        // launcher argument.
        state = state.next(arg);
        if (state != null) {
          myLauncherArgs.add(arg);
          continue;
        }
      }

      myApplicationArgs.add(arg);
    }
  }

  public @NotNull Arguments withCmdLine(@NotNull String... newCmdLine) {
    // Passing this as coreArgs keeps the same fixed files and Java flag while the new arguments
    // are parsed again.
    return new Arguments(this, newCmdLine, myParser, myIsEmbeddedMode);
  }

  public @NotNull String[] getCmdLine() {
    return myCmdLine;
  }

  public @Nullable String getCommandName() {
    // Options and JVM options are not counted. With launcher args [run] and application args [x],
    // the command is "run" and getSubCommandName(1) yields "x".
    return CollectionUtil.getOrNull(getAllArgs(), 0);
  }

  public @Nullable String getSubCommandName(int argumentIndex) {
    return CollectionUtil.getOrNull(getAllArgs(), argumentIndex);
  }

  private @NotNull List<String> getAllArgs() {
    //noinspection UnnecessaryLocalVariable
    List<String> allArgs = new ArrayList<String>() {{
      addAll(myLauncherArgs);
      addAll(myApplicationArgs);
    }};
    return allArgs;
  }

  public @NotNull List<String> getApplicationArguments() {
    return Collections.unmodifiableList(myApplicationArgs);
  }

  public boolean isEmbeddedMode() {
    return myIsEmbeddedMode;
  }

  public @NotNull LogLevel getLogLevel() {
    // --quiet takes precedence, so with both --quiet and --debug the level is WARN.
    return containsOption(QUIET_OPTION)
                     ? LogLevel.WARN
                     : containsOption(DEBUG_OPTION)
                       ? LogLevel.DEBUG
                       : LogLevel.INFO;
  }

  public boolean isStartedFromService() {
    return containsLauncherParam(FROM_SERVICE_ARG);
  }

  public boolean isSyncRun() {
    return containsLauncherParam(RUN_ARG) || containsLauncherParam(RERUN_ARG);
  }

  public boolean isConsole() {
    // True for run or rerun unless from-service is also a launcher parameter.
    return isSyncRun() && !isStartedFromService();
  }

  public @NotNull List<String> getJvmOptions1() {
    return Collections.unmodifiableList(myJvmOptions1);
  }

  public @NotNull List<String> getJvmOptions2() {
    return Collections.unmodifiableList(myJvmOptions2);
  }

  public boolean containsLauncherParam(@NotNull String param) {
    return myLauncherArgs.contains(param);
  }

  public boolean containsDevOption() {
    return containsOption(DEV_OPTION);
  }

  public boolean containsForceOption() {
    return containsOption(FORCE_OPTION);
  }

  public boolean containsLauncherOption() {
    return containsOption(LAUNCHER_OPTION);
  }

  public boolean containsAppOption() {
    return containsOption(APP_OPTION);
  }

  private boolean containsOption(@NotNull String option) {
    return myOptions.contains(option);
  }
}
