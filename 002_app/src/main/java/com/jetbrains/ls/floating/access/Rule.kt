package com.jetbrains.ls.floating.access

import com.jetbrains.ls.requests.AbstractRequest

class Rule(
	val userName: String? = null,
	product: String? = null,
	val hostName: String? = null,
	buildNumber: String? = null,
	checkLicenseOnly: Boolean = false,
    val ip: String? = null
) : BaseRule(product, buildNumber, checkLicenseOnly) {

  override fun additionalRequestAllowedCheck(request: AbstractRequest<*>): Boolean {
	if (!matchesPattern(userName, request.userName)) {
	  return false
	}
	if (!matchesPattern(hostName, request.hostName)) {
	  return false
	}
    if (!matchesPattern(ip, request.ip)) {
      return false
    }
	return true
  }

  /**
   * Only a rule naming at least one of user, host or IP can serve as a priority rule; blank values
   * count as absent.
   */
  override fun isValidAsPriorityRule(): Boolean = !(userName.isNullOrBlank() && hostName.isNullOrBlank() && ip.isNullOrBlank())
}
