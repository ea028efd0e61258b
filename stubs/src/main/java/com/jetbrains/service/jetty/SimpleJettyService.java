// Stand-in for the service framework's simple Jetty service (not published): one connector on the
// "listen" address and "port", and a handler list that stops at the first handler that answers,
// holding the web application that runs the Kara servlet.
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;

public class SimpleJettyService extends JettyServiceBase {
  @NotNull
  @Override
  protected ConfigurableServiceBase createConfigurableService() {
    return new SimpleConfigurableService();
  }

  @NotNull
  @Override
  protected Server createServer(Properties allProperties) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(allProperties.getProperty("listen"));
    connector.setPort(Integer.parseInt(allProperties.getProperty("port")));
    server.addConnector(connector);
    HandlerList handlers = new HandlerList();
    handlers.addHandler(getServiceContext(allProperties, server));
    server.setHandler(handlers);
    return server;
  }

  /**
   * The web application: every service property is a context init parameter, so the Kara servlet
   * sees the settings.
   */
  @NotNull
  protected WebAppContext getServiceContext(@NotNull Properties allProperties, @NotNull Server server) throws IOException, StartupException {
    WebAppContext context = new WebAppContext();
    context.setContextPath("/");
    context.setResourceBase(Files.createTempDirectory("jetty-webapp").toString());
    context.setParentLoaderPriority(true);
    context.setThrowUnavailableOnStartupException(true);
    // Jetty's default descriptor would reset the session timeout the service sets
    context.setDefaultsDescriptor(null);
    for (String name : allProperties.stringPropertyNames()) {
      context.setInitParameter(name, allProperties.getProperty(name));
    }
    ServletHolder holder = new ServletHolder(new kara.KaraServlet());
    holder.setAsyncSupported(true);
    context.addServlet(holder, "/*");
    return context;
  }
}
