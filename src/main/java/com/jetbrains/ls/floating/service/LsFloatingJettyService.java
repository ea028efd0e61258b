/*
 * Sets up the Jetty service for a web app that answers only to an allowed set of Host names, and
 * refuses other requests with a 403. The anonymous configurable service fills in default
 * properties and records the configuration folder before the base configuration runs.
 * getServiceContext sets the session timeout and cookie, then gathers virtual hosts from fixed
 * names, the local host, configured names and loopback interface addresses. createServer adds a
 * root context with no virtual-host limit, which answers every request it handles with 403.
 */
package com.jetbrains.ls.floating.service;

import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.SimpleConfigurableService;
import com.jetbrains.service.jetty.SimpleJettyService;
import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.SessionCookieConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;

public class LsFloatingJettyService extends SimpleJettyService {


  @NotNull
  protected ConfigurableServiceBase createConfigurableService() {
    return new SimpleConfigurableService() {
      @NotNull
      @Override
      protected Properties getDefaultProperties(@NotNull CommonContextProvider commonContextProvider) {
        Properties properties = super.getDefaultProperties(commonContextProvider);

        properties.setProperty("kara.config", "config/base.conf");
        properties.setProperty("id", "LicenseService");
        properties.setProperty("presentation-service-name", "JetBrains License Service");
        properties.setProperty("listen", "0.0.0.0");
        return properties;
      }

      @Override
      protected void configure(@NotNull Properties allProperties, @NotNull CommonContextProvider contextProvider) {
        // Set before super.configure so the absolute folder path is already present while the base
        // configuration runs.
        allProperties.setProperty("service-conf-folder", getConfFolder(contextProvider).getAbsolutePath());
        super.configure(allProperties, contextProvider);
      }
    };
  }

  @Override
  @NotNull
  protected WebAppContext getServiceContext(@NotNull Properties allProperties, @NotNull Server server) throws IOException, StartupException {
    WebAppContext context = super.getServiceContext(allProperties, server);

    context.setLogUrlOnStart(false);

    // Seconds; "900" gives 15 minutes, and a non-numeric value throws NumberFormatException and
    // aborts context setup.
    String sessionTimeout = allProperties.getProperty("jetty.session.timeout", "900");
    SessionHandler handler = context.getSessionHandler();
    handler.setMaxInactiveInterval(Integer.parseInt(sessionTimeout));
    SessionCookieConfig cookieConfig = handler.getSessionCookieConfig();
    // The cookie config can be absent, so cookie hardening is skipped rather than risking a
    // NullPointerException.
    if (cookieConfig != null) {
      cookieConfig.setHttpOnly(true);
      cookieConfig.setName("FLS-SESSION");
    }

    // A set, because the same name (for example "localhost") can come from several sources below.
    final Set<String> vHosts = new HashSet<>();
    String vHostNames = allProperties.getProperty("jetty.virtualHosts.names", "");
    // With override true, only configured names plus loopback interface addresses remain; e.g.
    // "a.example,b.example" yields those two plus loopback entries.
    boolean virtualHostsOverride = Boolean.parseBoolean(allProperties.getProperty("jetty.virtualHosts.override", "false"));
    if (!virtualHostsOverride) {
      vHosts.addAll(Arrays.asList("127.0.0.1", "localhost", allProperties.getProperty("listen")));
    }
    try {
      if (!virtualHostsOverride) {
        addFromAddress(vHosts, InetAddress.getLocalHost());
      }
    }
    catch (UnknownHostException ignore) {}
    // Entries are kept exactly as split, so "a, b" adds " b" with its leading space.
    if (!vHostNames.isEmpty()) vHosts.addAll(Arrays.asList(vHostNames.split(",")));
    final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (interfaces.hasMoreElements()) {
      final NetworkInterface intr = interfaces.nextElement();
      // Only loopback interfaces contribute, and they are scanned whether or not override is set.
      if (!intr.isLoopback()) continue;
      Enumeration<InetAddress> networkInterfaces = intr.getInetAddresses();
      while (networkInterfaces.hasMoreElements()) {
        addFromAddress(vHosts, networkInterfaces.nextElement());
      }
    }
    context.setVirtualHosts(vHosts.toArray(new String[0]));
    return context;
  }

  /**
   * Adds all three spellings, since a client may send any of them in the Host header;
   * getCanonicalHostName may do a reverse lookup.
   */
  private void addFromAddress(Set<String> vHosts, InetAddress address) {
    vHosts.add(address.getCanonicalHostName());
    vHosts.add(address.getHostName());
    vHosts.add(address.getHostAddress());
  }


  @NotNull
  @Override
  protected Server createServer(Properties allProperties) throws Exception {
    Server server = super.createServer(allProperties);
    ((HandlerCollection) server.getHandler()).addHandler(new FakeHostsHandler());
    return server;
  }

  /**
   * No virtual hosts are set, so this context matches any Host under "/".
   */
  private class FakeHostsHandler extends ContextHandler {
    FakeHostsHandler() {
      setContextPath("/");
      setDisplayName("Error handler");
      setErrorHandler(new ErrorPageErrorHandler());
    }

    /**
     * Every request reaching this context gets 403, with the error page rendered by the
     * ErrorPageErrorHandler set in the constructor.
     */
    public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
      response
        .sendError(HttpServletResponse.SC_FORBIDDEN, "Passed value of header \"Host\" is not allowed. Please contact your license server administrator.");
    }
  }
}
