/*
 * Bundles optional rule arrays and named LDAP sections; only whitelist has no default, so callers
 * must pass it.
 */
package com.jetbrains.ls.floating.access

class AccessConfigFile(
    val blacklist: Array<BaseRule>? = null,
    val whitelist: Array<BaseRule>?,
    val prioritylist: Array<BaseRule>? = null,
    val ldap: Map<String, LdapConfigSection>? = null
)
