/*
 * Holds the identity that every RPC request carries as bean properties: salt, machine, host and
 * user, product and client data. Each subclass supplies its action name and may add properties.
 * toString walks the properties that IntrospectionUtil returns, so a getter and setter pair added
 * by a subclass shows up in the log line with no further code, unless IntrospectionUtil drops it.
 * getPropertyValueString lets a subclass change how one value is printed. The constructors that
 * take arguments fill only the salt, the product code and the three identity fields; everything
 * else keeps its default until a setter runs.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.AbstractResponse;
import com.jetbrains.ls.util.IntrospectionUtil;
import com.jetbrains.ls.util.PropertyDsc;

import org.jetbrains.annotations.NotNull;

/**
 * An RPC request: its bean properties travel as query parameters of "/rpc/<action name>", and T is
 * the response it is answered with. secure and ip are set by the server from the connection.
 */
public abstract class AbstractRequest<T extends AbstractResponse> {
  private long salt;
  private boolean secure;
  private String ip;
  private String machineId;
  private String hostName;
  private String userName;
  private String productFamilyId;
  private String productCode;
  private String buildNumber;
  private String authToken;
  private int clientVersion;

  /**
   * Leaves every field at zero, false or null; subclasses such as PingRequest reach it through
   * their implicit constructors.
   */
  protected AbstractRequest() {
  }

  /**
   * userIdentification is dereferenced at once, so a null argument throws NullPointerException
   * despite the annotation.
   */
  protected AbstractRequest(long salt, String productCode, @NotNull UserIdentification userIdentification) {
    this(salt, productCode, userIdentification.getMachineId(), userIdentification.getHostName(), userIdentification.getUserName());
  }

  protected AbstractRequest(long salt, String productCode, String machineId, String hostName, String userName) {
    this.salt = salt;
    this.productCode = productCode;
    this.machineId = machineId;
    this.hostName = hostName;
    this.userName = userName;
  }

  public abstract String getActionName();

  public long getSalt() {
    return salt;
  }

  public void setSalt(long salt) {
    this.salt = salt;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getMachineId() {
    return machineId;
  }

  public void setMachineId(String machineId) {
    this.machineId = machineId;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getProductFamilyId() {
    return productFamilyId;
  }

  public void setProductFamilyId(String productFamilyId) {
    this.productFamilyId = productFamilyId;
  }

  public String getProductCode() {
    return productCode;
  }

  public void setProductCode(String productCode) {
    this.productCode = productCode;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public int getClientVersion() {
    return clientVersion;
  }

  public void setClientVersion(int clientVersion) {
    this.clientVersion = clientVersion;
  }

  /**
   * How a property shows in the request's log line.
   */
  public String getPropertyValueString(String propertyName, Object fieldValueObject) {
    return String.valueOf(fieldValueObject);
  }

  /**
   * The action and its non-null properties, e.g. "ping.action{machineId=m, salt=1}"; the auth token
   * is left out.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(getActionName()).append('{');
    for (PropertyDsc property : IntrospectionUtil.getProperties(getClass())) {
      Object value;
      try {
        // Reads each value through its getter, so a getter overridden in a subclass decides what
        // is printed.
        value = property.getReadMethod().invoke(this);
      }
      catch (ReflectiveOperationException e) {
        // A failing getter prints its exception in place of the value, so toString does not throw
        // because of it.
        value = e;
      }
      // Boxed primitives are never null, so a listed primitive property prints even when unset,
      // e.g. clientVersion=0.
      if (value == null || property.getName().equals("authToken")) continue;
      // Checking the last character leaves out the comma before the first printed property only.
      if (result.charAt(result.length() - 1) != '{') result.append(", ");
      result.append(property.getName()).append('=').append(getPropertyValueString(property.getName(), value));
    }
    return result.append('}').toString();
  }

  /**
   * Bundles the three identity values for the constructor that takes one argument in place of
   * three strings.
   */
  public static class UserIdentification {
    private final String machineId;
    private final String hostName;
    private final String userName;

    public UserIdentification(String machineId, String hostName, String userName) {
      this.machineId = machineId;
      this.hostName = hostName;
      this.userName = userName;
    }

    public String getMachineId() {
      return machineId;
    }

    public String getHostName() {
      return hostName;
    }

    public String getUserName() {
      return userName;
    }
  }
}
