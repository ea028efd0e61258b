/*
 * Extends BaseRule's product and build checks with per-request matching on user name, host name
 * and IP, and counts as a priority rule only when one of those three is set.
 */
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

    /**
     * Fields are checked in order and the first mismatch rejects the request.
     */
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

    override fun isValidAsPriorityRule(): Boolean {
        // Blank strings count as unset, so a rule with only product or build values never
        // qualifies.
        return !userName.isNullOrBlank() || !hostName.isNullOrBlank() || !ip.isNullOrBlank()
    }
}
