// Stand-in for the service framework's launcher facade (not published): hands the launcher the
// configuring and the running side of a Jetty service.
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.ApplicationFacadeAdapter2;
import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

public abstract class JetLauncherJettyService extends ApplicationFacadeAdapter2 {
  private final @NotNull JettyServiceBase myService = createJettyService();

  protected abstract JettyServiceBase createJettyService();

  @NotNull
  @Override
  public ConfiguringService createConfiguringService(@NotNull ApplicationContext context) {
    return myService.getConfigurableService(context::getAppFiles);
  }

  @NotNull
  @Override
  public RunningService createRunningService(@NotNull ApplicationContext context) {
    myService.getConfigurableService(context::getAppFiles);
    return myService;
  }
}
