package com.jetbrains.licensing.client;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Service that supplies environment-specific values. Implementations are found through {@link ServiceLoader};
 * the first registered provider is used.
 */
public abstract class EnvironmentInfo {
  /**
   * @return the user name from the first registered provider, or null if there is none
   */
  public static String getUserName() {
    return queryProvider(EnvironmentInfo::readUserName);
  }

  /**
   * @return the machine id from the first registered provider, or null if there is none
   */
  public static String getMachineId() {
    return queryProvider(EnvironmentInfo::readMachineId);
  }

  /**
   * @return the host name from the first registered provider, or null if there is none
   */
  public static String getHostName() {
    return queryProvider(EnvironmentInfo::readHostName);
  }


  /**
   * Only the first provider is asked, because the loop returns on its first pass. With no provider
   * registered the result is null.
   */
  private static String queryProvider(Function<EnvironmentInfo, String> queryFunction) {
    // Each call creates a new ServiceLoader, so providers are looked up and instantiated again
    // every time.
    for (EnvironmentInfo provider : ServiceLoader.load(EnvironmentInfo.class)) {
      return queryFunction.apply(provider);
    }
    return null;
  }

  public abstract String readUserName();

  /**
   * Returns null by default. Providers override it to supply a value.
   */
  @SuppressWarnings("SameReturnValue")
  public String readMachineId() {
    return null;
  }

  @SuppressWarnings("SameReturnValue")
  public String readHostName() {
    return null;
  }
}
