// Stand-in for the service framework's configurable service (not published): a service's settings
// are its defaults, overridden by the settings file in its conf folder that "configure" writes.
package com.jetbrains.service.util.contract.service;

import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class ConfigurableServiceBase implements ConfiguringService {
  private CommonContextProvider myContextProvider;
  private final @NotNull Properties myProperties = new Properties();

  public void init(@NotNull CommonContextProvider contextProvider) {
    myContextProvider = contextProvider;
  }

  @NotNull
  protected abstract Properties getDefaultProperties(@NotNull CommonContextProvider contextProvider);

  /**
   * Takes the complete settings the service runs with.
   */
  protected void configure(@NotNull Properties allProperties, @NotNull CommonContextProvider contextProvider) {
    myProperties.clear();
    myProperties.putAll(allProperties);
  }

  protected @NotNull File getConfFolder(@NotNull CommonContextProvider contextProvider) {
    return contextProvider.getAppFiles().getConfFolder();
  }

  private @NotNull File getSettingsFile() {
    return new File(getConfFolder(myContextProvider), "service.properties");
  }

  /**
   * Reads the defaults and the saved settings and configures the service with them.
   */
  public @NotNull Properties loadProperties() throws IOException {
    Properties all = new Properties();
    all.putAll(getDefaultProperties(myContextProvider));
    File file = getSettingsFile();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        all.load(in);
      }
    }
    configure(all, myContextProvider);
    return myProperties;
  }

  /**
   * Saves settings given to the launcher's "configure" command.
   */
  @Override
  public void configure(@NotNull Map<String, String> properties) throws IOException {
    FileUtil.updateProperties(getSettingsFile(), properties);
  }

}
