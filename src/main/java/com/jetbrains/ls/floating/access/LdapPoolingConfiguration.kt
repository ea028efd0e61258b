/*
 * Holds the minimum and maximum LDAP pool sizes, defaulting to one and five.
 */
package com.jetbrains.ls.floating.access

data class LdapPoolingConfiguration(
    val minPoolSize: Int = 1,
    val maxPoolSize: Int = 5
)
