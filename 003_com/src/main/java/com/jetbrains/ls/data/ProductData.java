package com.jetbrains.ls.data;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One product entry of a license. The date and flag fields are object types and may be null, as
 * their getters mark.
 */
public class ProductData {
  String code;
  Date fallbackDate;
  //'Paid up to' date
  Date paidUpTo;
  Boolean extended;

  /**
   * Stored by reference and not copied, so changes made through getProperties show up in this
   * object.
   */
  Map<String, String> properties;

  public ProductData() {
  }

  public ProductData(
      String code,
      Date fallbackDate,
      Date paidUpTo,
      Boolean extended,
      Map<String, String> properties) {
    this.code = code;
    this.fallbackDate = fallbackDate;
    this.paidUpTo = paidUpTo;
    this.extended = extended;
    this.properties = properties;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Nullable
  public Date getFallbackDate() {
    return fallbackDate;
  }

  public void setFallbackDate(Date fallbackDate) {
    this.fallbackDate = fallbackDate;
  }

  @Nullable
  public Date getPaidUpTo() {
    return paidUpTo;
  }

  public void setPaidUpTo(Date paidUpTo) {
    this.paidUpTo = paidUpTo;
  }

  /**
   * Null is not the same as false, so check before unboxing.
   */
  @Nullable
  public Boolean getExtended() {
    return extended;
  }

  public void setExtended(Boolean extended) {
    this.extended = extended;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }
}
