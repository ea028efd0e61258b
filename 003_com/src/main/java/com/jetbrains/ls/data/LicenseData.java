package com.jetbrains.ls.data;

import java.util.List;

/**
 * Plain data holder for a license. Fields are package-private, so same-package code can write them
 * directly and bypass the setter that keeps the two auto-prolongation flags equal.
 */
public class LicenseData {
  String licenseId;
  String licenseeName;
  String assigneeName;
  String assigneeEmail;
  String licenseRestriction;
  /**
   * Boxed Boolean, so null is possible and differs from false. Unboxing a null value throws.
   */
  Boolean checkConcurrentUse;

  List<ProductData> products;

  String metadata;
  String hash;
  /**
   * Primitive int, so a no-arg instance holds 0 here rather than null.
   */
  int gracePeriodDays;
  /**
   * Has no accessor of its own. In this class it is written only together with autoProlongated,
   * always with the same value.
   */
  @Deprecated
  Boolean legacyAutoProlongated;
  Boolean autoProlongated;

  public LicenseData() {
  }

  public LicenseData(
      String licenseId,
      String licenseeName,
      String assigneeName,
      String assigneeEmail,
      String licenseRestriction,
      Boolean checkConcurrentUse,
      Boolean isAutoProlongated,
      List<ProductData> products,
      String hash,
      int gracePeriodDays,
      String metadata) {
    this.licenseId = licenseId;
    this.licenseeName = licenseeName;
    this.assigneeName = assigneeName;
    this.assigneeEmail = assigneeEmail;
    this.licenseRestriction = licenseRestriction;
    this.checkConcurrentUse = checkConcurrentUse;
    // Both flags get the same value, so either field reads consistently.
    autoProlongated = isAutoProlongated;
    legacyAutoProlongated = isAutoProlongated;
    this.products = products;
    this.metadata = metadata;
    this.hash = hash;
    this.gracePeriodDays = gracePeriodDays;
  }

  public String getLicenseId() {
    return licenseId;
  }

  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

  public String getLicenseeName() {
    return licenseeName;
  }

  public void setLicenseeName(String licenseeName) {
    this.licenseeName = licenseeName;
  }

  public String getAssigneeName() {
    return assigneeName;
  }

  public void setAssigneeName(String assigneeName) {
    this.assigneeName = assigneeName;
  }

  public String getAssigneeEmail() {
    return assigneeEmail;
  }

  public void setAssigneeEmail(String assigneeEmail) {
    this.assigneeEmail = assigneeEmail;
  }

  public String getLicenseRestriction() {
    return licenseRestriction;
  }

  public void setLicenseRestriction(String licenseRestriction) {
    this.licenseRestriction = licenseRestriction;
  }

  public Boolean getCheckConcurrentUse() {
    return checkConcurrentUse;
  }

  public void setCheckConcurrentUse(Boolean checkConcurrentUse) {
    this.checkConcurrentUse = checkConcurrentUse;
  }

  public Boolean getAutoProlongated() {
    return autoProlongated;
  }

  public void setAutoProlongated(Boolean autoProlongated) {
    // Mirrors the new value into the deprecated field. Assigning autoProlongated alone would let
    // the two drift apart.
    this.autoProlongated = autoProlongated;
    this.legacyAutoProlongated = this.autoProlongated;
  }

  public List<ProductData> getProducts() {
    return products;
  }

  public void setProducts(List<ProductData> products) {
    this.products = products;
  }

  public String getMetadata() {
    return metadata;
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public int getGracePeriodDays() {
    return gracePeriodDays;
  }

  public void setGracePeriodDays(int gracePeriodDays) {
    this.gracePeriodDays = gracePeriodDays;
  }

}
