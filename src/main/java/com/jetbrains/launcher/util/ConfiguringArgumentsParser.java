/*
 * Turns command-line arguments into an ordered map from name to value, in a single pass inside the
 * constructor; getProperties returns that same map. Arguments that are not options are either
 * skipped or rejected, and an option with no value either becomes "true" or is rejected, depending
 * on the two flags.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.AppFiles;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads settings from "--key=value" and "--key value" arguments.
 */
public class ConfiguringArgumentsParser {
  /**
   * Keeps first-seen order; a repeated option overwrites the earlier value in place.
   */
  private final @NotNull Map<String, String> myProperties = new LinkedHashMap<>();

  /**
   * @param allowFlags   an option without a value stands for "true"
   * @param allowOthers  arguments that are not options are skipped instead of refused
   */
  public ConfiguringArgumentsParser(@NotNull List<String> args, @NotNull AppFiles appFiles,
                                    boolean allowFlags, boolean allowOthers) throws IOException {
    for (int i = 0; i < args.size(); i++) {
      String arg = args.get(i);
      // A bare "--" is not an option and is handled like any other argument.
      if (arg.startsWith("--") && arg.length() > 2) {
        String option = arg.substring(2);
        int eq = option.indexOf('=');
        // An '=' splits only when at least one name character comes before it: "--port=80" gives
        // port=80, while "--=x" falls through with the name "=x".
        if (eq > 0) {
          myProperties.put(option.substring(0, eq), option.substring(eq + 1));
        }
        else if (i + 1 < args.size() && !args.get(i + 1).startsWith("--")) {
          myProperties.put(option, args.get(++i));
        }
        else if (allowFlags) {
          // When flags are allowed, "--debug" followed by another option or by the end of the list
          // gives debug=true.
          myProperties.put(option, "true");
        }
        else {
          throw new IOException("No value given for option \"" + arg + "\"");
        }
      }
      else if (!allowOthers) {
        throw new IOException("Unexpected argument \"" + arg + "\": options are given as --<name>=<value>");
      }
    }
  }

  public @NotNull Map<String, String> getProperties() {
    return myProperties;
  }
}
