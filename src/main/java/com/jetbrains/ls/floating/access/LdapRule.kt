/*
 * An access rule that admits a request only when an LDAP search finds an entry, with the escaped
 * user name substituted into a configured filter. The directory settings are looked up by name in
 * the shared AccessConfig map; a missing user name, configuration, factory or connection, or a
 * failed search, denies the request.
 */
package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.AbstractRequest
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
    // A null result covers both an unloaded map and an unknown name; the caller treats either as
    // denial.
    val result = AccessConfig.ldaps.get()?.get(ldap)
    if (result == null) {
      val configPath = AccessConfig.configPath
      val addon = if (configPath != null) "Please check config located at ${configPath.toExternalForm()}" else null
      Server.log.error("Can't find ldap config for name $ldap. ${addon ?: ""}")
    }
    return result
  }

  override fun additionalRequestAllowedCheck(
    request: AbstractRequest<*>
  ): Boolean {
    if (request.userName == null) {
      return false
    }
    val ldapInstance = getLdapInstance() ?: return false
    val connectionFactory = ldapInstance.optionalConnectionFactory ?: return false
    // The connection is closed by use once the search finishes.
    return connectionFactory.value?.getConnection()?.use { connection ->
      // the user name is escaped before it replaces the placeholder in the configured filter
      val userName = SearchFilter.encodeValue(request.userName)
      // With the condition "(uid=${userName})" and the user "a*b", the filter becomes
      // "(uid=a\2ab)", so the wildcard is matched literally.
      val filter = matchCondition.replace("\${userName}", userName)
      try {
        // The search starts from an empty base DN, and access is granted if any entry is returned.
        val entry = SearchOperation(connection).execute(SearchRequest("", filter)).result.entry
        return entry != null
      }
      catch (e: Exception) {
        Server.log.error("Exception while trying to make ldap search: $filter", e)
        return false
      }
    } ?: false
  }

  override fun isValidAsPriorityRule(): Boolean = true
}
