// Stand-in for the service framework's simple configurable service (not published): the defaults
// every Jetty service starts from.
package com.jetbrains.service.jetty;

import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class SimpleConfigurableService extends ConfigurableServiceBase {
  @NotNull
  @Override
  protected Properties getDefaultProperties(@NotNull CommonContextProvider commonContextProvider) {
    Properties properties = new Properties();
    properties.setProperty("listen", "127.0.0.1");
    properties.setProperty("port", "8080");
    return properties;
  }
}
