package com.jetbrains.launcher.run;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;

import org.jetbrains.annotations.NotNull;

/**
 * The same command line with the launcher settings read again, so that settings saved since the
 * given context was made take effect.
 */
public class UpToDateLauncherContext extends LauncherContextEx {
  public UpToDateLauncherContext(@NotNull LauncherContextEx context) throws InitException {
    super(context.getArguments());
  }
}
