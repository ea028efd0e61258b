/*
 * Immutable value holding one OAuth provider's name, light and dark logos and viaProvider value.
 * equals compares all four fields, calling equals on this object's name and viaProvider, so those
 * two must be non-null here, while the logos may be null.
 */
package com.jetbrains.licensing.client;

import java.util.Objects;

public class OAuthProviderConfig {
  private final String name;
  private final String logo;
  private final String logoDark;
  private final String viaProvider;

  public OAuthProviderConfig(String name, String logo, String logoDark, String viaProvider) {
    this.name = name;
    this.logo = logo;
    this.logoDark = logoDark;
    this.viaProvider = viaProvider;
  }

  public String getName() {
    return name;
  }

  public String getLogo() {
    return logo;
  }
 
  public String getLogoDark() {
    return logoDark;
  }

  public String getViaProvider() {
    return viaProvider;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OAuthProviderConfig that = (OAuthProviderConfig) o;
    return name.equals(that.name) &&
        Objects.equals(logo, that.logo) &&
        Objects.equals(logoDark, that.logoDark) &&
        viaProvider.equals(that.viaProvider);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects get equal hashes.
    return Objects.hash(name, logo, logoDark, viaProvider);
  }

  @Override
  public String toString() {
    return "OAuthProviderConfig{" +
        "myName='" + name + '\'' +
        ", myLogo='" + logo + '\'' +
        ", myLogoDark='" + logoDark + '\'' +
        ", myViaProvider='" + viaProvider + '\'' +
        '}';
  }
}
