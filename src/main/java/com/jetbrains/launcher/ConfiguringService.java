package com.jetbrains.launcher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Saves application settings given to the "configure" command.
 */
public interface ConfiguringService {
  void configure(@NotNull Map<String, String> properties) throws Exception;
}
