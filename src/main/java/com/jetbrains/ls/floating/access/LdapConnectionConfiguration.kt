package com.jetbrains.ls.floating.access

data class LdapConnectionConfiguration(
    val useSSl: Boolean = false,
    val connectTimeoutMs: Long = DEFAULT_CO_TO,
    val responseTimeoutMs: Long = DEFAULT_RESP_TO

) {
    /**
     * Null timeouts fall back to the defaults: 20 000 ms connect, 30 000 ms response.
     */
    constructor(useSSl: Boolean, connectTimeoutMs: Long?, responseTimeoutMs: Long?) :
            this(useSSl, connectTimeoutMs?:DEFAULT_CO_TO, responseTimeoutMs?: DEFAULT_RESP_TO)
    companion object {
        const val DEFAULT_CO_TO = 20_000L
        const val DEFAULT_RESP_TO = 30_000L
    }
}
