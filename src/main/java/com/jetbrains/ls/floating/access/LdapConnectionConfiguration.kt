/*
 * Holds LDAP connection settings: whether SSL is used, plus connect and response timeouts in
 * milliseconds.
 */
package com.jetbrains.ls.floating.access

data class LdapConnectionConfiguration(
    val useSSl: Boolean = false,
    val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT,
    val responseTimeoutMs: Long = DEFAULT_RESPONSE_TIMEOUT

) {
    /**
     * Null timeouts fall back to the defaults: 20 000 ms connect, 30 000 ms response.
     */
    constructor(useSSl: Boolean, connectTimeoutMs: Long?, responseTimeoutMs: Long?) :
            this(useSSl, connectTimeoutMs?:DEFAULT_CONNECT_TIMEOUT, responseTimeoutMs?: DEFAULT_RESPONSE_TIMEOUT)
    /**
     * These constants serve both the primary constructor's default arguments and the secondary
     * constructor's null fallback, so omitted and null timeouts resolve to the same values.
     */
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT = 20_000L
        const val DEFAULT_RESPONSE_TIMEOUT = 30_000L
    }
}
