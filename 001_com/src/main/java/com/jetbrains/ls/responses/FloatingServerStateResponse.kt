package com.jetbrains.ls.responses

class FloatingServerStateResponse : AbstractResponse {
  var serverUID: String
  var lease: String
  var leaseSignature: String
  var licensee: String
  var licenseType: Int
  /**
   * Unlike licenseType, this text is not compared by sameData.
   */
  var licenseTypeText: String
  /**
   * sameData compares these lists as hash sets, so neither order nor duplicate entries change its
   * result.
   */
  var productMapping: List<ProductMapping>
  var licenses: List<LicenseDescriptor>
  var mutedActions: List<MutedAction>

  @Suppress("unused")
  constructor() {
    serverUID = ""
    lease = ""
    leaseSignature = ""
    licensee = ""
    // Defaults are empty strings, empty lists and licenseType -1.
    licenseType = -1
    licenseTypeText = ""
    productMapping = listOf()
    licenses = listOf()
    mutedActions = listOf()
  }

  constructor(
    serverUID: String,
    lease: String,
    leaseSignature: String,
    licensee: String,
    licenseType: Int,
    licenseTypeText: String,
    productMapping: List<ProductMapping>,
    licenses: List<LicenseDescriptor>,
    mutedActions: List<MutedAction>
  ) {
    this.serverUID = serverUID
    this.lease = lease
    this.leaseSignature = leaseSignature
    this.licensee = licensee
    this.licenseType = licenseType
    this.licenseTypeText = licenseTypeText
    this.productMapping = productMapping
    this.licenses = licenses
    this.mutedActions = mutedActions
  }

  // Lease fields are ignored; lists are compared regardless of order.
  fun sameData(other: FloatingServerStateResponse): Boolean =
    serverUID == other.serverUID &&
      licensee == other.licensee &&
      licenseType == other.licenseType &&
      productMapping.toHashSet() == other.productMapping.toHashSet() &&
      licenses.toHashSet() == other.licenses.toHashSet() &&
      mutedActions.toHashSet() == other.mutedActions.toHashSet()
}
