/*
 * Holds LDAP connection settings; only url, masterDn and password lack defaults, so callers must
 * supply them.
 */
package com.jetbrains.ls.floating.access

class LdapConfigSection(
    val url: String,
    val masterDn: String,
    val password: String,
    val useSSL: Boolean = false,
    val connectionTO: Long? = null,
    val responseTO: Long? = null,
    val minPoolSize: Int = 1,
    val maxPoolSize: Int = 5,
)
