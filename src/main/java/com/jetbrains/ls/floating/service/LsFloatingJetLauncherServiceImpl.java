/*
 * Supplies the launcher with the customized Jetty service by overriding the factory method that
 * its base class calls.
 */
package com.jetbrains.ls.floating.service;

import com.jetbrains.service.jetty.JetLauncherJettyService;
import com.jetbrains.service.jetty.JettyServiceBase;

public class LsFloatingJetLauncherServiceImpl extends JetLauncherJettyService {
  protected JettyServiceBase createJettyService() {
    return new LsFloatingJettyService();
  }
}
