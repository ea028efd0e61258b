package com.jetbrains.launcher.wrappers;

import com.jetbrains.launcher.ConfiguringService;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapped application has no settings of its own, so there is nothing to save.
 */
public class MockConfiguringService implements ConfiguringService {
  @Override
  public void configure(@NotNull Map<String, String> properties) {
  }
}
