/*
 * Matches requests and licenses against case-insensitive regex patterns. matches requires
 * requestAllowed, then tries the product description, the license and request codes, and the
 * license's product keys in order; subclasses supply an extra request check.
 */
package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.state.License
import com.jetbrains.ls.floating.rpc.RequestUtils
import com.jetbrains.ls.requests.AbstractRequest
import org.jetbrains.intdev.utils.kotlin.orTrue
import org.jetbrains.intdev.utils.kotlin.trimToNull

abstract class BaseRule(
        val product: String? = null,
        val buildNumber: String? = null,
        val checkLicenseOnly: Boolean = false
) {
    fun matches(request: AbstractRequest<*>, license: License): Boolean {
        if (!requestAllowed(request)) {
            return false
        }

        // Wrapping the pattern in .* lets it match anywhere inside the description, e.g. product
        // "Pro" matches "Suite Pro Edition".
        if (".*$product.*".m(license.productDescription())) {
            return true
        }

        // In license-only mode both the license code and the request's code must match; a throwing
        // code lookup counts as no match.
        if (checkLicenseOnly && product.m(license.productCode()) && try {
                    product.m(RequestUtils.productCode(request))
                } catch (e: Exception) { null } == true) {
            return true
        }

        if (checkLicenseOnly) {
            return false
        }

        if (product.m(license.productCode())) {
            return true
        }

        return license.products().any { product.m(it.key) }
    }

    fun requestAllowed(request: AbstractRequest<*>): Boolean {
        // A null or blank buildNumber admits every build.
        if (!buildNumber.m(request.buildNumber)) {
            return false
        }

        if (!additionalRequestAllowedCheck(request)) {
            return false
        }

        return true
    }

    abstract fun additionalRequestAllowedCheck(request: AbstractRequest<*>): Boolean
    abstract fun isValidAsPriorityRule(): Boolean

    // Case-insensitive regex match of the value against this pattern; a null or blank pattern matches anything.
    protected fun String?.m(value: String?): Boolean {
        // The whole value must match, so "IU" matches "iu" but not "IUX"; a null value is tested
        // as an empty string.
        return this?.trimToNull()?.toRegex(RegexOption.IGNORE_CASE)?.matches(value ?: "").orTrue()
    }

    fun isEmpty() = !isValidAsPriorityRule() && product.isNullOrBlank()
}
