package com.jetbrains.licensing.client;

import java.io.File;

/**
 * Resolves path based on the value of 'catalina.home' system property.
 */
public class CatalinaHomeResolver {
  public static String getCatalinaHome() {
    String catalinaHome = System.getProperty("catalina.home");
    return catalinaHome != null ? catalinaHome : "";
  }

  /**
   * If catalina.home is unset or empty, fileName is returned unchanged. Otherwise it is joined to
   * that directory with the platform separator.
   */
  public static String resolvePath(String fileName) {
    String catalinaHome = getCatalinaHome();
    return catalinaHome.equals("") ? fileName : catalinaHome + File.separator + fileName;
  }
}
