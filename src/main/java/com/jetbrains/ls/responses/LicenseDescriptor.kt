package com.jetbrains.ls.responses

/**
 * Data-class equality over all five fields backs the set comparison in sameData.
 */
@Suppress("unused")
data class LicenseDescriptor(
  var display: String,
  var item_id: String,
  var codes: String,
  var version: Int?,
  var quantity: Int,
) {
  constructor() : this("", "", "", null, 0)
}
