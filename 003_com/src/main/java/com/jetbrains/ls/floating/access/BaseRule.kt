package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.license.LicenseKey
import com.jetbrains.ls.floating.rpc.RequestInfo
import com.jetbrains.ls.requests.AbstractRequest
import org.jetbrains.intdev.utils.kotlin.orTrue
import org.jetbrains.intdev.utils.kotlin.trimToNull
import kotlin.text.RegexOption

abstract class BaseRule(
    val product: String? = null,
    val buildNumber: String? = null,
    val checkLicenseOnly: Boolean = false,
) {
    fun matches(request: AbstractRequest<*>, license: LicenseKey): Boolean {
        if (!requestAllowed(request)) return false
        // A product found anywhere inside productCode matches, whatever checkLicenseOnly says.
        if (".*$product.*".m(license.productCode)) return true
        // With checkLicenseOnly, both the license product and the request's product must match.
        if (checkLicenseOnly && product.m(license.licenseProduct)) {
            val requestProductMatches = try {
                product.m(RequestInfo.fromRequest(request))
            } catch (e: Exception) {
                null
            }
            if (requestProductMatches == true) return true
        }
        if (checkLicenseOnly) return false // check ends here if checkLicenseOnly is true
        if (product.m(license.licenseProduct)) return true
        // Any product listed in the license key also satisfies the rule.
        return license.products.keys.any { product.m(it) }
    }

    fun requestAllowed(request: AbstractRequest<*>): Boolean {
        if (!buildNumber.m(request.buildNumber)) return false
        if (!additionalRequestAllowedCheck(request)) return false
        return true
    }

    /**
     * Could be used for some custom matching logic defined in some rule.
     */
    abstract fun additionalRequestAllowedCheck(request: AbstractRequest<*>): Boolean
    abstract val isValidAsPriorityRule: Boolean

    // a null or blank pattern matches any value
    protected fun String?.m(value: String?): Boolean {
        // The whole value must match, ignoring case; a null value is tested as empty.
        return this?.trimToNull()?.toRegex(RegexOption.IGNORE_CASE)?.matches(value.orEmpty()).orTrue()
    }

    val isEmpty
        get() = !this.isValidAsPriorityRule && product.isNullOrBlank()
}
