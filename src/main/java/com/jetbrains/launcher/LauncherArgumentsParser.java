package com.jetbrains.launcher;

import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.ep.commands.BaseCompositeCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts the launcher part of a command line: a command name, then the names of its sub-commands.
 * "from-service" is accepted before a command and after "run"/"rerun".
 */
public class LauncherArgumentsParser {
  private final @NotNull State myInitialState;

  public LauncherArgumentsParser(@NotNull List<? extends Command> commands) {
    myInitialState = new State();
    myInitialState.myNext.put(Arguments.FROM_SERVICE_ARG, myInitialState);
    for (Command command : commands) {
      myInitialState.myNext.put(command.getName(), stateOf(command));
    }
  }

  private static @NotNull State stateOf(@NotNull Command command) {
    State state = new State();
    if (command instanceof BaseCompositeCommand) {
      for (Command sub : ((BaseCompositeCommand)command).getSubCommands()) {
        state.myNext.put(sub.getName(), stateOf(sub));
      }
    }
    if (Arguments.RUN_ARG.equals(command.getName()) || Arguments.RERUN_ARG.equals(command.getName())) {
      state.myNext.put(Arguments.FROM_SERVICE_ARG, new State());
    }
    return state;
  }

  public @NotNull State getInitialState() {
    return myInitialState;
  }

  public static class State {
    private final @NotNull Map<String, State> myNext = new HashMap<>();

    /**
     * The state after accepting the argument, or null when the argument is rejected.
     */
    public @Nullable State next(@NotNull String arg) {
      return myNext.get(arg);
    }
  }
}
