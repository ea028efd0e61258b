/*
 * Builds a pooled LDAP connection factory from the server URL, bind credentials, and connection
 * and pooling settings. The factory is created lazily on first use of optionalConnectionFactory: a
 * connection config with a bind initializer feeds a blocking pool, which is given a validator and
 * initialized before it is wrapped. closeConnectionPool closes that pool through the same lazy
 * holder.
 */
package com.jetbrains.ls.floating.access

import app.cache.SafeLazy
import org.ldaptive.BindConnectionInitializer
import org.ldaptive.ConnectionConfig
import org.ldaptive.Credential
import org.ldaptive.DefaultConnectionFactory
import org.ldaptive.pool.BlockingConnectionPool
import org.ldaptive.pool.CompareValidator
import org.ldaptive.pool.PoolConfig
import org.ldaptive.pool.PooledConnectionFactory

data class LdapConfiguration(
    val ldapServerUrl: String,
    private val masterDn: String,
    val password: String,
    private val connectionConfiguration: LdapConnectionConfiguration = LdapConnectionConfiguration(),
    private val poolingConfiguration: LdapPoolingConfiguration = LdapPoolingConfiguration(),
) {


    val optionalConnectionFactory = SafeLazy {
        val config = toConnectionConfig().apply {
            // Each connection the pool opens binds as masterDn with this password before callers
            // receive it.
            connectionInitializer = BindConnectionInitializer(masterDn, Credential(password))
        }
        PooledConnectionFactory(BlockingConnectionPool(toPoolConfig(), DefaultConnectionFactory(config)).apply {
            // The validator is set before initialize(), so it is in place as soon as the pool
            // starts filling.
            validator = CompareValidator()
            initialize()
        })
    }

    private fun toConnectionConfig() = ConnectionConfig(ldapServerUrl).apply {
        connectionConfiguration.connectTimeoutMs.let { connectTimeout = it }
        connectionConfiguration.responseTimeoutMs.let { responseTimeout = it }
        useSSL = connectionConfiguration.useSSl
    }

    private fun toPoolConfig() = PoolConfig().apply {
        minPoolSize = poolingConfiguration.minPoolSize
        maxPoolSize = poolingConfiguration.maxPoolSize
        // Checking both periodically and at checkout means idle connections and connections being
        // handed out are validated with the compare operation.
        isValidatePeriodically = true
        isValidateOnCheckOut = true
        setValidatePeriod(15L)
    }

    fun closeConnectionPool() = optionalConnectionFactory.useIfInitialized { it.connectionPool.close() }
}
