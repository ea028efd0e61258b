package com.jetbrains.ls.floating.service;

import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.SimpleJettyService;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;

public class LsFloatingJettyService extends SimpleJettyService {

  @Override
  @NotNull
  protected Properties getDefaultProperties() {
    // Starts from the parent's defaults, so only the keys set below are overridden.
    Properties result = super.getDefaultProperties();
    result.setProperty("kara.config", "config/base.conf");
    result.setProperty("id", "license-server");
    result.setProperty("presentation-service-name", "JetBrains License Service");
    result.setProperty("listen", "0.0.0.0");

    return result;
  }

  @NotNull
  @Override
  protected WebAppContext getServiceContext(@NotNull Properties allProperties, @NotNull Server server) throws IOException, StartupException {
    final WebAppContext context = super.getServiceContext(allProperties, server);
    // Stops Jetty from logging the context URL when the context starts.
    context.setLogUrlOnStart(false);

    return context;
  }
}
