/*
 * Reloads the access configuration from AccessConfig.configPath through a lazily started cache
 * entry that expires after one minute, and does nothing when no path is set. It parses the file,
 * keeps only usable blacklist, whitelist and priority rules, and builds LDAP configurations. It
 * then forces each pool to open, publishes all four values, and closes pools that are no longer
 * needed. Any exception happens before publishing, so the previous values stay and an error info
 * message is posted.
 */
package com.jetbrains.ls.floating.access

import app.cache.expirableCache
import com.jetbrains.ls.floating.config.FLSBaseConfig
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.reporting.Serialization.mapper
import com.jetbrains.ls.responses.InfoMessage
import org.joda.time.Duration
import org.ldaptive.provider.ConnectionException

private const val config_warn_message = "Some user restriction rules were skipped because not all required fields were provided."
private const val config_error_message = "Problem loading access config file."

// register the auto-update for the access configs
val accessConfig: Unit by expirableCache("access configs", Duration.standardMinutes(1), eager = false) {
  val configPath = AccessConfig.configPath ?: return@expirableCache

  try {
    val file = mapper.readValue(configPath.readText(), AccessConfigFile::class.java)

    // set when any rule had to be skipped because of missing fields
    var rulesSkipped = false
    // Empty rules are dropped and set rulesSkipped. If no rule survives, takeIf yields null and
    // the list falls back to empty; for example, [empty, r1] gives [r1] plus a warning.
    val blackList = file.blacklist?.toList()?.let { rules ->
      rulesSkipped = rules.any { rule -> rule.isEmpty() }
      rules.filter { rule -> !rule.isEmpty() }.takeIf { it.isNotEmpty() }
    } ?: emptyList()

    val whiteList = file.whitelist?.toList()?.let { rules ->
      rulesSkipped = rulesSkipped || rules.any { rule -> rule.isEmpty() }
      rules.filter { rule -> !rule.isEmpty() }.takeIf { it.isNotEmpty() }
    } ?: emptyList()

    // Priority rules are checked with isValidAsPriorityRule rather than isEmpty.
    val priorityList = file.prioritylist?.toList()?.let { rules ->
      rulesSkipped = rulesSkipped || rules.any { rule -> !rule.isValidAsPriorityRule() }
      rules.filter { rule -> rule.isValidAsPriorityRule() }.takeIf { it.isNotEmpty() }
    } ?: emptyList()

    val ldapMap = file.ldap?.mapValues { (_, ldapConfig) ->
      LdapConfiguration(ldapConfig.url, ldapConfig.masterDn, ldapConfig.password,
        LdapConnectionConfiguration(ldapConfig.useSSL, ldapConfig.connectionTO, ldapConfig.responseTO),
        LdapPoolingConfiguration(ldapConfig.minPoolSize, ldapConfig.maxPoolSize))
    } ?: emptyMap()

    val currentLdapConfigsMap = AccessConfig.ldaps.get() ?: emptyMap()
    // Entries that are missing from the new file or differ from it are closed later; equal entries
    // are reused below, so their pools stay open.
    val poolsToClose = currentLdapConfigsMap.filter { (key, value) -> ldapMap[key] != value }

    // reuse already created configurations (and their pools) when nothing changed
    val ldapUniqueMap = ldapMap.mapValues { (key, value) ->
      currentLdapConfigsMap[key]?.takeIf { it == value } ?: value
    }

    // An empty map is published as null, not as an empty map. Reading connectionPool forces each
    // pool to exist, so an unreachable server aborts the whole reload.
    val finalLdapMap = ldapUniqueMap.takeIf { it.isNotEmpty() }?.also { ldaps ->
      ldaps.forEach { entry ->
        try {
          entry.value.optionalConnectionFactory.value.connectionPool
        } catch (e: ConnectionException) {
          Server.log().error("Can't connect to " + entry.value.ldapServerUrl)
          throw e
        }
      }
    }

    AccessConfig.blackList.set(blackList)
    AccessConfig.whiteList.set(whiteList)
    AccessConfig.priorityList.set(priorityList)
    AccessConfig.ldaps.set(finalLdapMap)

    // Old pools are closed only after the new map has replaced them.
    poolsToClose.values.forEach { it.closeConnectionPool() }

    if (rulesSkipped) {
      Server.addInfoMessage(InfoMessage.warn(config_warn_message, true)) { it.metadata == InfoMessage.ACCESS_CONFIG_METADATA_WARN }
    }
    else {
      // With no skipped rules, every message whose metadata starts with ACCESS_CONFIG_METADATA_KEY
      // is removed.
      Server.removeInfoMessages { it.metadata?.startsWith(InfoMessage.ACCESS_CONFIG_METADATA_KEY) == true }
    }
  }
  catch (ex: Exception) {
    val logsDir = FLSBaseConfig.bundle.logsDir
    // When no logs directory is configured, the note is empty.
    val extraNote = logsDir?.let { " Please check log for exception at $it." }.orEmpty()
    Server.addInfoMessage(InfoMessage.error(config_error_message + extraNote, true)) { it.metadata == InfoMessage.ACCESS_CONFIG_METADATA_ERROR }
    Server.log().error("Failed to parse config located at ${configPath.toExternalForm()}", ex)
  }
}
