/*
 * Builds preconfigured HTTP clients for two stacks: Jersey JAX-RS clients and Apache HttpClient
 * instances. createClient applies configure for JSON mapping and timeouts, sets a TLSv1.2 SSL
 * context, then passes the builder to the caller's hook before building.
 */
package app.http

import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.ws.rs.client.Client
import jakarta.ws.rs.client.ClientBuilder
import jakarta.ws.rs.core.Response
import jakarta.ws.rs.ext.ContextResolver
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.glassfish.jersey.SslConfigurator
import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.logging.LoggingFeature

/**
 * Obtain a response status as per [Response.Status].
 */
val Response.statusEnum: Response.Status?
    get() = Response.Status.fromStatusCode(statusInfo.statusCode)

/**
 * Creates a new HTTP client with our commonly used configuration, including SSL context defaults.
 */
fun createClient(additionalConfiguration: ((ClientBuilder) -> ClientBuilder) = { it }): Client {
    // Only the protocol is set on the configurator before the SSL context is created.
    val ssl = SslConfigurator.newInstance()
        .securityProtocol("TLSv1.2")
        .createSSLContext()
    return ClientBuilder.newBuilder()
        .configure()
        .sslContext(ssl)
        .let(additionalConfiguration)
        .build()
}

/**
 * Mutates and returns the same builder so calls can chain; timeouts are in milliseconds.
 */
fun ClientBuilder.configure(
    connectTimeout: Int = 5000,
    readTimeout: Int = 10000,
    withDebug: Boolean = false,
    jacksonProvider: ContextResolver<ObjectMapper> = JacksonContextResolver()): ClientBuilder {
    register(jacksonProvider)
    register(JacksonFeature::class.java)
    property(ClientProperties.CONNECT_TIMEOUT, connectTimeout)
    property(ClientProperties.READ_TIMEOUT, readTimeout)
    // Debug mode logs full payload text of client traffic at INFO level.
    if (withDebug) {
        property(LoggingFeature.LOGGING_FEATURE_VERBOSITY_CLIENT, LoggingFeature.Verbosity.PAYLOAD_TEXT)
        property("jersey.config.client.logging.logger.level", "INFO")
    }
    return this
}

/**
 * connectionRequestTimeout bounds the wait for a connection from the pool; all three default to
 * two seconds.
 */
fun createHttpClient(connectTimeout: Int = 2000, socketTimeout: Int = 2000, connectionRequestTimeout: Int = 2000): CloseableHttpClient {
    val requestConfig = RequestConfig.custom()
        .setConnectTimeout(connectTimeout)
        .setSocketTimeout(socketTimeout)
        .setConnectionRequestTimeout(connectionRequestTimeout)
        .build()
    return HttpClients.custom().setDefaultRequestConfig(requestConfig).build()
}
