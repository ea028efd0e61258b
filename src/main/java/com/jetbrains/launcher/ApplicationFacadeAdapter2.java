package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

/**
 * The application as the launcher sees it: the launcher settings name its class.
 */
public abstract class ApplicationFacadeAdapter2 {
  @NotNull
  public abstract ConfiguringService createConfiguringService(@NotNull ApplicationContext context);

  @NotNull
  public abstract RunningService createRunningService(@NotNull ApplicationContext context);
}
