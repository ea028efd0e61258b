package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.config.FLSBaseConfig
import com.jetbrains.ls.floating.license.LicenseTicketManager
import com.jetbrains.ls.floating.reporting.Serialization.mapper
import com.jetbrains.ls.responses.InfoMessage
import dallalio.cache.cachedValue
import dallalio.ldap.LdapConfiguration
import dallalio.ldap.LdapConnectionConfiguration
import dallalio.ldap.LdapPoolingConfiguration
import kotlin.io.readBytes
import kotlin.text.Charsets
import org.joda.time.Duration
import org.ldaptive.pool.PooledConnectionFactory
import org.ldaptive.provider.ConnectionException

val accessConfig by
  cachedValue("access configs", Duration.standardMinutes(1), async = false) {
    AccessConfig.configPath?.let { url ->
      try {
        val configFile = mapper.readValue(url.readBytes().toString(Charsets.UTF_8), AccessConfigFile::class.java)
        var invalid = false
        // Empty rules are dropped and flag the warning; a list with nothing left becomes
        // emptyList().
        val newBlackList = configFile.blacklist?.toList()?.let { rules ->
          invalid = rules.any { rule -> rule.isEmpty() }
          rules.filterNot { rule -> rule.isEmpty() }.takeIf { it.isNotEmpty() }
        } ?: emptyList()
        val newWhiteList = configFile.whitelist?.toList()?.let { rules ->
          invalid = invalid || rules.any { rule -> rule.isEmpty() }
          rules.filterNot { rule -> rule.isEmpty() }.takeIf { it.isNotEmpty() }
        } ?: emptyList()
        val newPriorityList = configFile.prioritylist?.toList()?.let { rules ->
          invalid = invalid || rules.any { rule -> !rule.isValidAsPriorityRule() }
          rules.filter { rule -> rule.isValidAsPriorityRule() }.takeIf { it.isNotEmpty() }
        } ?: emptyList()
        val newLdaps = configFile?.ldap?.mapValues { (_, v) ->
          LdapConfiguration(v.url, v.masterDn, v.password,
                            LdapConnectionConfiguration(v.useSSL, v.connectionTO, v.responseTO),
                            LdapPoolingConfiguration(v.minPoolSize, v.maxPoolSize))
        } ?: emptyMap()
        val oldLdaps = AccessConfig.ldaps.get() ?: emptyMap()
        // Old LDAP entries whose names are absent from the new file; they are closed only after
        // the replacement map is set.
        val diff = oldLdaps.minus(newLdaps.keys)
        // keep an existing configuration instance when it is equal to the new one
        val ldapsToScope = newLdaps.mapValues { (k, v) ->
          oldLdaps[k]?.takeIf { it == v } ?: v
        }.takeIf { it.isNotEmpty() }
        // Touching connectionPool makes each pool connect before anything is published; a
        // ConnectionException is rethrown to the outer catch, so the previous lists and LDAP
        // entries stay in effect.
        ldapsToScope?.forEach { (_, v) ->
          try {
            (v.optionalConnectionFactory.value as PooledConnectionFactory).connectionPool
          }
          catch (e: ConnectionException) {
            LicenseTicketManager.logger.error("Can't connect to ${v.ldapServerUrl}")
            throw e
          }
        }
        // Every set happens only after parsing and pool checks succeeded, so a failed load never
        // publishes a partial configuration.
        AccessConfig.blackList.set(newBlackList)
        AccessConfig.whiteList.set(newWhiteList)
        AccessConfig.priorityList.set(newPriorityList)
        // Null when the file names no LDAP servers; line 41 reads null as an empty map.
        AccessConfig.ldaps.set(ldapsToScope)
        //close connections
        diff.forEach { (_, ldap) -> ldap.closeConnectionPool() }

        // A later load with no skipped rules removes the warning.
        if (invalid) LicenseTicketManager.addInfoMessage(InfoMessage.warn(config_warn_message, true)) { false }
        else LicenseTicketManager.removeInfoMessagesMatching { it.msg == config_warn_message }
      }
      catch (e: Exception) {
        val logsDir = FLSBaseConfig.bundle.logsDir
        LicenseTicketManager.addInfoMessage(
          InfoMessage.error(
            config_error_message + (logsDir?.let {
              " Please check log for exception at $it."
            } ?: ""), true)) { im ->
          im.msg.startsWith(config_error_message)
        }
        LicenseTicketManager.logger.error("Failed to parse config located at ${url.toExternalForm()}", e)
      }
    }
  }

private const val config_warn_message = "Some user restriction rules were skipped because not all required fields were provided."
private const val config_error_message = "Problem loading access config file."
