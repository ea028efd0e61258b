// Stand-in for the service framework's Jetty service (not published): builds the server from the
// service's settings, starts and stops it, and reports its state to the launcher.
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.jetbrains.annotations.NotNull;

public abstract class JettyServiceBase implements RunningService {
  private ConfigurableServiceBase myConfigurableService;
  private volatile Server myServer;

  @NotNull
  protected abstract ConfigurableServiceBase createConfigurableService();

  @NotNull
  protected abstract Server createServer(Properties allProperties) throws Exception;

  public @NotNull ConfigurableServiceBase getConfigurableService(@NotNull CommonContextProvider contextProvider) {
    if (myConfigurableService == null) {
      myConfigurableService = createConfigurableService();
      myConfigurableService.init(contextProvider);
    }
    return myConfigurableService;
  }

  @Override
  public void start(@NotNull StartupContext context) throws StartupException {
    try {
      Server server = createServer(myConfigurableService.loadProperties());
      myServer = server;
      server.start();
    }
    catch (StartupException e) {
      throw e;
    }
    catch (Exception e) {
      throw new StartupException("Failed to start Jetty: " + e.getMessage(), e);
    }
  }

  @NotNull
  @Override
  public StatusDescriptor getStatus(@NotNull StatusContext context) {
    Server server = myServer;
    if (server == null || server.isStarting()) return new StatusDescriptor(Status.STARTING, null);
    if (server.isStarted()) return new StatusDescriptor(Status.RUNNING, server.getURI() == null ? null : server.getURI().toString());
    return new StatusDescriptor(Status.SHUTTING_DOWN, null);
  }

  @NotNull
  @Override
  public AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException {
    try {
      if (myServer != null) myServer.stop();
      return context.getSuggestedExitCode();
    }
    catch (Exception e) {
      throw new ShutdownException("Failed to stop Jetty: " + e.getMessage(), e);
    }
  }
}
