package com.jetbrains.licensing.client;

import com.jetbrains.account.util.ClientInfo;

/**
 * The client's identity (machine, host, user) as ClientInfo finds it; the build number is the
 * alternate id that the product provides.
 */
public class LicenseClientBase extends ClientInfo {
  public static String getBuildNumber() {
    return getAlternateId();
  }
}
