package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.license.LicenseTicketManager
import com.jetbrains.ls.requests.AbstractRequest
import dallalio.ldap.LdapConfiguration
import org.ldaptive.SearchFilter
import org.ldaptive.SearchOperation
import org.ldaptive.SearchRequest

class LdapRule(
    product: String? = null,
    buildNumber: String? = null,
    checkLicenseOnly: Boolean = false,
    val ldap: String,
    val matchCondition: String
) : BaseRule(product, buildNumber, checkLicenseOnly) {

    private fun getLdapInstance(): LdapConfiguration? {
        val configuration = AccessConfig.ldaps.get()[ldap]
        if (configuration != null) {
            return configuration
        }

        LicenseTicketManager.logger.error("Can't find ldap config for name $ldap. ${AccessConfig.configPath?.let { "Please check config located at ${it.toExternalForm()}" } ?: ""}")
        return null
    }

    /**
     * Any missing piece (user name, named config, connection factory or connection) makes the rule
     * not match rather than throw.
     */
    override fun additionalRequestAllowedCheck(request: AbstractRequest<*>): Boolean {
        val userName = request.userName ?: return false
        val connectionFactory = getLdapInstance()?.optionalConnectionFactory?.value ?: return false
        val connection = connectionFactory.connection ?: return false
        // The connection is closed once the search finishes, whatever the outcome.
        val matches = connection.use {
            // The escaped user name is substituted into the configured filter template
            val stringToSearch = matchCondition.replace("\${userName}", SearchFilter.encodeValue(userName))
            try {
                val compObject = SearchOperation(it)
                // Searches from an empty base DN; the rule matches when at least one entry comes
                // back.
                val response = compObject.execute(SearchRequest("", stringToSearch))
                return@use response.result.entry != null
            } catch (e: Exception) {
                LicenseTicketManager.logger.error("Exception while trying to make ldap search: $stringToSearch", e)
                return@use false
            }
        }
        return matches
    }

    override fun isValidAsPriorityRule(): Boolean {
        return true
    }
}
